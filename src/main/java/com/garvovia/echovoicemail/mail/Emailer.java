/*
 * Builds one multipart email per call and sends it over SMTP: a text or HTML body part, then a
 * file attachment part. The constructor stores the server and sets up the mail session, and both
 * sendEmail overloads share that session. Each send opens a transport, connects, sends to the
 * single To recipient and closes it. The second overload first runs sender, recipient, subject,
 * body and attachment name through VariablesParser substitution, and it takes the attachment path
 * and sent date from its arguments.
 */
package com.garvovia.echovoicemail.mail;

import com.garvovia.echovoicemail.configuration.VariablesParser;
import com.garvovia.echovoicemail.configuration.settings.SendMailSettings;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class Emailer
{
	private String m_server;
	private Session m_mailSession;
	
	public Emailer(String server)
	{
		m_server = server;
		
		initialize();
	}
	
	/**
	 * Called once from the constructor; both sendEmail methods depend on the session it sets, and
	 * getTransport() picks SMTP from mail.transport.protocol.
	 */
	private void initialize()
	{
		Properties props = new Properties();
		
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.host", m_server);
 
        m_mailSession = Session.getDefaultInstance(props, null);
	}
	
	public void sendEmail(SendMailSettings settings) throws MessagingException, UnsupportedEncodingException
	{
		Transport transport = m_mailSession.getTransport();
		
        MimeMessage message = new MimeMessage(m_mailSession);
        String from = settings.getFrom();
        message.setHeader("From", encodeAddress(from));
        
        String to = encodeAddress(settings.getTo());
        message.setHeader("To", to);
        message.setSentDate(new Date());
        String subject = settings.getSubject();
        message.setSubject(subject, "UTF-8");

        MimeBodyPart textPart = new MimeBodyPart();
        String body = settings.getBody();
        // getHtml() chooses the body type: true gives "text/html; charset=UTF-8", false gives
        // "text/plain; charset=UTF-8".
        textPart.setContent(body, String.format("text/%s; charset=UTF-8", (settings.getHtml() ? "html" : "plain")));
        MimeBodyPart attachFilePart = new MimeBodyPart();
        // The attachment is read from the path in settings when the message is written out, and
        // the receiver sees it under getAttachmentName().
        FileDataSource fds = new FileDataSource(settings.getAttachFile());
        attachFilePart.setDataHandler(new DataHandler(fds));
        attachFilePart.setFileName(settings.getAttachmentName());

        Multipart mp = new MimeMultipart();
        mp.addBodyPart(textPart);
        mp.addBodyPart(attachFilePart);
       
        message.setContent(mp);
   
        // Replaces the To header set above with one parsed address; sendMessage below takes its
        // recipient list from this header.
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
	          
        transport.connect();
        transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
        transport.close();
	}
	
	public void sendEmail(SendMailSettings settings, String toAddress, String fromAddress, Date date, String file, float recordingLength) throws MessagingException, UnsupportedEncodingException
	{
		Transport transport = m_mailSession.getTransport();
		
        MimeMessage message = new MimeMessage(m_mailSession);
        String from = settings.getFrom();
		// Only the address placeholders can be filled here; date and recording length are passed
		// as null and 0.
		from = VariablesParser.replaceVariablesInText(from, toAddress, fromAddress, null, null, null, 0, null);
		message.setHeader("From", encodeAddress(from));
		
		String to = settings.getTo();
		to = VariablesParser.replaceVariablesInText(to, toAddress, fromAddress, null, null, null, 0, null);
        message.setHeader("To", encodeAddress(to));
        
        message.setSentDate(date);
        String subject = settings.getSubject();
        subject = VariablesParser.replaceVariablesInText(subject, toAddress, fromAddress, null, null, date, recordingLength, null);
        message.setSubject(subject, "UTF-8");

        MimeBodyPart textPart = new MimeBodyPart();
        String body = settings.getBody();
        body = VariablesParser.replaceVariablesInText(body, toAddress, fromAddress, null, null, date, recordingLength, null);
        textPart.setContent(body, String.format("text/%s; charset=UTF-8", (settings.getHtml() ? "html" : "plain")));
        MimeBodyPart attachFilePart = new MimeBodyPart();
        // Here the attached file comes from the file argument, while settings only supply its
        // display name.
        FileDataSource fds = new FileDataSource(file);
        attachFilePart.setDataHandler(new DataHandler(fds));
        attachFilePart.setFileName(VariablesParser.replaceVariablesInText(settings.getAttachmentName(),
        														   toAddress,
        														   fromAddress,
        														   null,
        														   null,
        														   date,
        														   recordingLength,
        														   null));

        Multipart mp = new MimeMultipart();
        mp.addBodyPart(textPart);
        mp.addBodyPart(attachFilePart);
       
        message.setContent(mp);
   
        // The substituted recipient is encoded again before parsing, so a non-ASCII display name
        // still parses as one address.
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(encodeAddress(to)));
	          
        transport.connect();
        transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
        transport.close();
	}
	
	/**
	 * Returns the address unchanged when it has no '<' or starts with '<'. Otherwise the text
	 * before '<', minus its last character (the space in "Name <addr>"), is MIME-encoded as UTF-8
	 * and rejoined with one space. For example, "Café Team <desk@host>" gives an encoded-word
	 * followed by " <desk@host>". Pure-ASCII names come back as they were.
	 */
	private static String encodeAddress(String address) throws UnsupportedEncodingException
	{
		String result;
		
		int index = address.indexOf("<");
		if (index == -1)
		{
			result = address;
		}
		else if (index == 0)
		{
			result = address.substring(address.indexOf("<"), address.length());
		}
		else
		{
			String displayName = address.substring(0, address.indexOf("<") - 1);
			String mimeEncoded = MimeUtility.encodeText(displayName, "UTF-8", null);
			
			result = mimeEncoded + " " +  address.substring(address.indexOf("<"), address.length());
		}
		return result;
	}
}

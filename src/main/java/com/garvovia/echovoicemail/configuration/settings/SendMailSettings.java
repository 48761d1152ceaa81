/*
 * Holds the parameters of one outgoing mail read from a sendmail element, with the parse result
 * stored in m_isValid by the constructor. Required fields are read in a fixed order (attachment
 * name, server, from, to, subject, body), each logged after it is read, then the optional html
 * flag and attachment file.
 */
package com.garvovia.echovoicemail.configuration.settings;

import com.garvovia.echovoicemail.configuration.SettingsBase;
import com.garvovia.echovoicemail.configuration.SettingsDefault;

import org.w3c.dom.Element;

/**
 * Mail fields read from a sendmail element. Every field except html and attachfile is required. The first missing
 * one stops parsing and marks the settings invalid, leaving the fields read before it set and the
 * later ones null.
 */
public class SendMailSettings extends SettingsBase
{
	
	private String m_server;
	private String m_from;
	private String m_to;
	private String m_subject;
	private String m_body;
	private boolean m_html;
	private String m_attachFile;
	private String m_attachmentName;	
	
	
	public String getServer() {
		return m_server;
	}
	
	public void setServer(String m_server) {
		this.m_server = m_server;
	}
	
	public String getFrom() {
		return m_from;
	}
	
	public void setFrom(String m_from) {
		this.m_from = m_from;
	}
	
	public String getAttachFile() {
		return m_attachFile;
	}
	
	public void setAttachFile(String m_attachFile) {
		this.m_attachFile = m_attachFile;
	}
	
	public String getTo() {
		return m_to;
	}
	
	public void setTo(String m_to) {
		this.m_to = m_to;
	}
	
	public String getSubject() {
		return m_subject;
	}
	
	public void setSubject(String m_subject) {
		this.m_subject = m_subject;
	}
	
	public String getBody() {
		return m_body;
	}
	
	public void setBody(String m_body) {
		this.m_body = m_body;
	}
	
	public boolean getHtml() {
		return m_html;	
	}
	
	public void setHtml(boolean isHtml) {
		this.m_html = isHtml;
	}
	
	public String getAttachmentName() {
		return m_attachmentName;	
	}
	
	public void setAttachmentName(String attachmentname) {
		this.m_attachmentName = attachmentname;
	}
	

	/**
	 * Callers should check validity before using the getters, since a failed parse leaves some
	 * fields null.
	 */
	public SendMailSettings(Element sendmailElement) {		
		m_isValid = parse(sendmailElement);
	}

	private boolean parse(Element sendmailElement) {
		// Starts true, unlike account parsing, so only an exception can mark the settings invalid.
		boolean isValid = true;
		
		m_log.doExtendedLog(String.format("~ SendMail settings"));
		
		try
		{
			// Read first, so a missing attachment name leaves every other field null.
			setAttachmentName(getExpectedString("attachmentname", sendmailElement));
			doValueLog(String.format("Attachment name: %s", getAttachmentName()));

			setServer(getExpectedString("server", sendmailElement));
			doValueLog(String.format("Server: %s ", getServer()));
			
			setFrom(getExpectedString("from", sendmailElement));
			doValueLog(String.format("From: %s", getFrom()));
			
			setTo(getExpectedString("to", sendmailElement));
			doValueLog(String.format("To: %s", getTo()));
			
			setSubject(getExpectedString("subject", sendmailElement));
			doValueLog(String.format("Get subject: %s", getSubject()));
			
			setBody(getExpectedString("body", sendmailElement));
			// The whole body text is written to the value log.
			doValueLog(String.format("Body : %s", getBody()));
			
			// html is optional and defaults to false.
			setHtml(getOptionalBooleanValue("html", SettingsDefault.SendMail.IS_HTML, sendmailElement));
			doValueLog(String.format("Is html: %s", getHtml()));
			
			// attachfile: the file the auto attendant's sendmail task encodes and attaches.
			setAttachFile(getOptionalString("attachfile", null, sendmailElement));
			
		}
		catch (Exception e)
		{
			m_log.doErrorLog(String.format("Unable to parse Send mail tag: %s", e.getMessage()));
			isValid = false;
		}
		
		m_log.doExtendedLog(String.format("~ End of SendMail settings"));
		return isValid;		
	}

}

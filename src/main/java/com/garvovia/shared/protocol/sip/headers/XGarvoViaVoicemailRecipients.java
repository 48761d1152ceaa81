/*
 * Models a custom SIP header that carries a single rcptto parameter listing voicemail recipients.
 * The constructor hands a raw header line to parse, which extracts the value with a regular
 * expression and stores it as the rcptto parameter. getListOfRecipients decodes that stored value
 * and splits it into individual recipients, and encodeBody writes the parameter back out.
 */
package com.garvovia.shared.protocol.sip.headers;

import com.garvovia.shared.utilities.NetworkUtilities;

import gov.nist.javax.sip.header.ParametersHeader;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.header.Header;

public class XGarvoViaVoicemailRecipients extends ParametersHeader implements Header{

	private static final long serialVersionUID = -6477321484723454943L;
	
	public static final String NAME = "X-GarvoVia-VoicemailRecipients";
	public static final String RECIPIENTS = "rcptto";

	/**
	 * Expects exactly one space after the colon, then the value with or without the rcptto= key that
	 * encodeBody writes. The value ends at the first comma, so recipients are separated by semicolons
	 * instead.
	 */
	private static final Pattern m_recipientsPattern = Pattern.compile(String.format("%s: (?:%s=)?([^,]+)", NAME, RECIPIENTS), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private boolean m_isValid;
	
	public XGarvoViaVoicemailRecipients() {
		this(null);	
	}
	
	/**
	 * The separator is set before parsing so a stored recipients value encodes comma-separated; a
	 * null line leaves the header empty and invalid.
	 */
	public XGarvoViaVoicemailRecipients(String header) {
		super(NAME);
		parameters.setSeparator(",");
		if (header != null) {
			parse(header);
		}	
	}

	/**
	 * The header is valid only when the line starts with the header name and a value is found. For
	 * example, "X-GarvoVia-VoicemailRecipients: rcptto=a;b" stores "a;b". An exception while
	 * storing resets validity to false.
	 */
	private void parse(String header) {
		m_isValid = false;
		
		try {
			if ((header != null) && (header.length() > 0 )){
				if (header.toUpperCase().startsWith(NAME.toUpperCase())) {
					String rcptto = findValue(m_recipientsPattern, header);
					if (rcptto != null){
						setRecipients(rcptto);
						m_isValid=true;
					}
				}
			}
		} catch (Exception e) {
			m_isValid = false;
		}
		
	}
	
	private String findValue(Pattern pattern, String line) {
		String foundValue = null;
		Matcher match = pattern.matcher(line);
		if (match.find()) {
			// CRLF is stripped from the capture because the value otherwise runs to the end of the
			// line, trailing line break included.
			foundValue = match.group(1).replace("\r\n", "");
		}
		
		return foundValue;
	}

	public boolean isValid() {
		return m_isValid;
	}
	
	@Override
	protected String encodeBody() {
		parameters.setSeparator(",");
		return parameters.encode();
	}

	public void setRecipients(String recipients) throws ParseException  {
		setParameter(RECIPIENTS, recipients);
	}
	
	public String getRecipients() {
		return getParameter(RECIPIENTS);
	}
	
	/**
	 * Returns null when there is no rcptto parameter. Splitting on semicolons happens after
	 * URL-decoding, so a stored "a;b" gives the two entries "a" and "b".
	 */
	public String[] getListOfRecipients(){
		String[] recipients = null;
		String recipientsInHeader = getRecipients();
		if (recipientsInHeader != null){
			recipientsInHeader = NetworkUtilities.URLDecode(recipientsInHeader, "UTF-8");
			recipients = recipientsInHeader.split(";");
		}
		return recipients;
	}

}

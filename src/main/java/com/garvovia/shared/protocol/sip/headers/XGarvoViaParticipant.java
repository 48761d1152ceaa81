/*
 * Parses and builds the X-GarvoVia-Participant header, which carries one id parameter. parse takes
 * the id out of a raw line with a case-insensitive regex and stores it via setId. getId and
 * encodeBody read the inherited parameter list, and isValid reflects only the last parse.
 */
package com.garvovia.shared.protocol.sip.headers;

import gov.nist.javax.sip.header.ParametersHeader;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.header.Header;

/**
 * X-GarvoVia-Participant: id=&lt;participant id&gt;
 */
public class XGarvoViaParticipant extends ParametersHeader implements Header {
	private static final long serialVersionUID = 4425167380921587046L;

	public static final String NAME = "X-GarvoVia-Participant";
	public static final String ID = "id";

	/**
	 * The value ends at a comma or at the end of the line; "ID= 42" yields " 42", which parse
	 * trims to "42".
	 */
	private static final Pattern m_idPattern = Pattern.compile(String.format("%s=([^,]+)", ID), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private boolean m_isValid;

	public XGarvoViaParticipant() {
		this(null);
	}

	public XGarvoViaParticipant(String header) {
		super(NAME);
		parameters.setSeparator(",");
		if (header != null) {
			parse(header);
		}
	}

	/**
	 * The header is valid when the line starts with the header name. An absent id does not make
	 * it invalid.
	 */
	public void parse(String header) {
		// Reset before parsing; an id stored by an earlier parse is not removed when the new line
		// has none.
		m_isValid = false;

		try {
			if ((header != null) && header.toUpperCase().startsWith(NAME.toUpperCase())) {
				header = header.trim().replaceAll("\\r\\n", "");
				String idString = findValue(m_idPattern, header);
				if (idString != null) {
					setId(idString.trim());
				}

				m_isValid = true;
			}
		} catch (Exception e) {
			m_isValid = false;
		}
	}

	private String findValue(Pattern pattern, String line) {
		Matcher match = pattern.matcher(line);
		return match.find() ? match.group(1) : null;
	}

	@Override
	protected String encodeBody() {
		// Set again here so the body is always comma-joined, e.g. "id=42".
		parameters.setSeparator(",");
		return parameters.encode();
	}

	public boolean isValid() {
		return m_isValid;
	}

	public void setId(String id) throws ParseException {
		setParameter(ID, id);
	}

	public String getId() {
		return getParameter(ID);
	}
}

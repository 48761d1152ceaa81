/*
 * Parses and builds the X-GarvoVia-Message header, whose body is comma-separated toid, fromid and
 * private parameters. parse pulls each value out of a raw header line with its own regex and
 * stores it through the setters in the inherited parameter list. The getters read that list back,
 * and encodeBody writes it out joined by commas. isValid reports only the outcome of the last
 * parse.
 */
package com.garvovia.shared.protocol.sip.headers;

import gov.nist.javax.sip.header.ParametersHeader;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.header.Header;

/**
 * X-GarvoVia-Message: toid=&lt;participant id&gt;,fromid=&lt;participant id&gt;,private=true|false
 */
public class XGarvoViaMessage extends ParametersHeader implements Header {
	private static final long serialVersionUID = -3021897465120934561L;

	public static final String NAME = "X-GarvoVia-Message";
	public static final String TOID = "toid";
	public static final String FROMID = "fromid";
	public static final String PRIVATE = "private";

	/**
	 * Case-insensitive; a value runs up to the next comma or the end of the line, e.g. "TOID=5
	 * ,fromid=7" gives "5 ", which parse trims to "5".
	 */
	private static final Pattern m_toIdPattern = Pattern.compile(String.format("%s=([^,]+)", TOID), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static final Pattern m_fromIdPattern = Pattern.compile(String.format("%s=([^,]+)", FROMID), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static final Pattern m_privatePattern = Pattern.compile(String.format("%s=([^,]+)", PRIVATE), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private boolean m_isValid;

	public XGarvoViaMessage() {
		this(null);
	}

	public XGarvoViaMessage(String header) {
		super(NAME);
		parameters.setSeparator(",");
		if (header != null) {
			parse(header);
		}
	}

	/**
	 * The header is valid when the line starts with the header name. Absent values do not make
	 * it invalid.
	 */
	public void parse(String header) {
		// Reset first so a failing line leaves the header invalid; parameters stored by an earlier
		// parse are not cleared, so a key absent from the new line keeps its old value.
		m_isValid = false;

		try {
			if ((header != null) && header.toUpperCase().startsWith(NAME.toUpperCase())) {
				// Removes CRLF pairs so a folded header reads as one line before the patterns run.
				header = header.trim().replaceAll("\\r\\n", "");
				String toId = findValue(m_toIdPattern, header);
				if (toId != null) {
					setToId(toId.trim());
				}
				String fromId = findValue(m_fromIdPattern, header);
				if (fromId != null) {
					setFromId(fromId.trim());
				}
				String isPrivate = findValue(m_privatePattern, header);
				if (isPrivate != null) {
					setIsPrivate(Boolean.parseBoolean(isPrivate.trim()));
				}

				m_isValid = true;
			}
		} catch (Exception e) {
			// A setter's ParseException ends up here; values stored before it stay set.
			m_isValid = false;
		}
	}

	private String findValue(Pattern pattern, String line) {
		Matcher match = pattern.matcher(line);
		return match.find() ? match.group(1) : null;
	}

	@Override
	protected String encodeBody() {
		parameters.setSeparator(",");
		return parameters.encode();
	}

	public boolean isValid() {
		return m_isValid;
	}

	public void setToId(String toId) throws ParseException {
		setParameter(TOID, toId);
	}

	public void setFromId(String fromId) throws ParseException {
		setParameter(FROMID, fromId);
	}

	public void setIsPrivate(boolean isPrivate) throws ParseException {
		setParameter(PRIVATE, Boolean.toString(isPrivate));
	}

	public String getToId() {
		return getParameter(TOID);
	}

	public String getFromId() {
		return getParameter(FROMID);
	}

	/** False when the parameter is absent. */
	public boolean isPrivate() {
		return Boolean.parseBoolean(getParameter(PRIVATE));
	}
}

/*
 * Models a custom SIP header that carries conference control parameters on top of the JAIN-SIP
 * ParametersHeader. A raw header line goes to parse. Parse pulls each known key out with its own
 * regular expression and stores it as a header parameter through the setters. The getters read
 * those same parameters back, and encodeBody writes them out as a comma-separated list. The
 * isValid flag records whether the last parse accepted its line.
 */
package com.garvovia.shared.protocol.sip.headers;

import gov.nist.javax.sip.header.ParametersHeader;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.header.Header;

public class XGarvoViaConference extends ParametersHeader implements Header   {
	private static final long serialVersionUID = -6685237982847849778L;

	public static final String NAME = "X-GarvoVia-Conference";
	public static final String HASH = "hash";
	public static final String ID = "id";
	public static final String ACTION = "action";
	public static final String MERGE = "merge";
	public static final String NONE = "none";
	public static final String RECORD = "record";
	public static final String RECORDINGDATA = "recordingdata";
	public static final String AUDIOPATH = "audiopath";
	public static final String CALLID = "callid";
	public static final String STOPRECORD = "stoprecord";
	public static final String FINISHRECORD = "finishrecord";
	public static final String BACKGROUND = "background"; 
	public static final String RELOADCONFIG = "reloadconfig";
	public static final String SPEAKERS = "speakers";
	
	/**
	 * Keys match case-insensitively anywhere in the line (id only as a whole word, not inside callid),
	 * and each value runs up to the next comma, so a value cannot contain a comma.
	 */
	private static final Pattern m_idPattern = Pattern.compile(String.format("\\b%s=([^,]+)", ID), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static final Pattern m_actionPattern = Pattern.compile(String.format("%s=([^,]+)", ACTION), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static final Pattern m_hashPattern = Pattern.compile(String.format("%s=([^,]+)", HASH), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static final Pattern m_recordingDataPattern = Pattern.compile(String.format("%s=([^,]+)", RECORDINGDATA), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static final Pattern m_speakersPattern = Pattern.compile(String.format("%s=([^,]+)", SPEAKERS), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	/**
	 * Only parse sets this to true, so a header built without a line, or filled only through
	 * setters, reports invalid.
	 */
	private boolean m_isValid;
	
	public XGarvoViaConference() {
		this(null);	
	}
	
	/**
	 * The separator is set before parsing so that parameters stored by parse encode
	 * comma-separated; a null line leaves the header empty and invalid.
	 */
	public XGarvoViaConference(String header) {
		super(NAME);
		parameters.setSeparator(",");
		if (header != null) {
			parse(header);
		}	
	}

	/**
	 * Expects the whole header line, name included, matched case-insensitively. For example,
	 * "X-GarvoVia-Conference: id=7,action=merge" yields id 7, action "merge" and valid true.
	 * Absent keys are skipped, so a line holding just the name is still valid. Existing parameters
	 * are not cleared, so values from an earlier parse or setter stay unless overwritten. Only id,
	 * hash, action, recordingdata and speakers are read here; callid and audiopath come only from
	 * their setters.
	 */
	public void parse(String header) {
		m_isValid = false;
		
		try {
			if ((header != null) && (header.length() > 0 )){
				if (header.toUpperCase().startsWith(NAME.toUpperCase())) {
					// CRLF pairs are removed because the value patterns stop only at commas and
					// would otherwise capture line breaks.
					header = header.trim().replaceAll("\\r\\n", "");
					String idString = findValue(m_idPattern, header);
					if (idString != null) {
						// A non-numeric id makes parseInt throw, which lands in the catch and
						// marks the header invalid; because id is read first, none of this line's
						// other keys get stored then.
						setId(Integer.parseInt(idString));
					}
					String hashString = findValue(m_hashPattern, header);
					if (hashString != null) {
						setHash(hashString);
					}
					String actionString = findValue(m_actionPattern, header);
					if (actionString != null) {
						setAction(actionString);
					}
					String recordingDataString = findValue(m_recordingDataPattern, header);
					if (recordingDataString != null) {
						setRecordingData(recordingDataString);
					}
					String speakersString = findValue(m_speakersPattern, header);
					if (speakersString != null) {
						setSpeakers(speakersString);
					}
					
					// Reached only when every value found was stored without an exception.
					m_isValid = true;
				}
			}
		} catch (Exception e) {
			m_isValid = false;
		}
	}

	/**
	 * Returns the first capture group of the first match, or null when the key does not appear in
	 * the line.
	 */
	private String findValue(Pattern pattern, String line) {
		String foundValue = null;
		Matcher match = pattern.matcher(line);
		if (match.find()) {
			foundValue = match.group(1);
		}
		
		return foundValue;
	}

	@Override
	protected String encodeBody() {
		// Reapplied on each encode so the output is comma-separated, as in id=7,action=merge.
		parameters.setSeparator(",");
		return parameters.encode();
	}
	
	public boolean isValid() {
		return m_isValid;
	}
	
	public void setAction(String action) throws ParseException {
		if (action == null) throw new NullPointerException("Exception,  XGarvoViaConferenceHeader, setAction(), The action parameter is null");
		setParameter(ACTION, action);
	}
	
	public void setCallId(String callid) throws ParseException {
		setParameter(CALLID, callid);
	}
	
	public void setId(int id) throws ParseException {
		setParameter(ID, id);
	}
	
	public void setHash(String hash) throws ParseException {
		if (hash == null) throw new NullPointerException("Exception,  XGarvoViaConferenceHeader, setHash(), The hash parameter is null");
		setParameter(HASH, hash);
	}
	
	public void setAudioPath(String audioPath) throws ParseException {
		if (audioPath == null) throw new NullPointerException("Exception,  XGarvoViaConferenceHeader, setHash(), The hash parameter is null");
		setParameter(AUDIOPATH, audioPath);
	}
	
	public void setRecordingData(String recordingData) throws ParseException {
		if (recordingData == null) throw new NullPointerException("Exception,  XGarvoViaConferenceHeader, setRecordingData(), The recordingData parameter is null");
		setParameter(RECORDINGDATA, recordingData);
	}
	
	public void setSpeakers(String speakers) throws ParseException {
		if (speakers == null) throw new NullPointerException("Exception,  XGarvoViaConferenceHeader, setSpeakers(), The speakers parameter is null");
		setParameter(SPEAKERS, speakers);
	}
	
	public String getAction() {
		if (parameters == null) {
			return null;
		}
		else {
			return getParameter(ACTION);
		}
	}
	
	public String getAudioPath() {
		if (parameters == null) {
			return null;
		}
		else {
			return getParameter(AUDIOPATH);
		}
	}
	
	/**
	 * Returns null when the header has no speakers parameter.
	 */
	public String getSpeakers() {
		if (parameters == null) {
			return null;
		}
		else {
			return getParameter(SPEAKERS);
		}
	}
	
	public String getRecordingData() {
		if (parameters == null) {
			return null;
		}
		else {
			return getParameter(RECORDINGDATA);
		}
	}

	
	/**
	 * Returns -1 when there is no parameter list; otherwise the stored id is read back as an int.
	 */
	public int getId() {
		if (parameters == null) {
			return -1;
		}
		else {
			return getParameterAsInt(ID);
		}
	}
	
	public String getHash() {
		if (parameters == null) {
			return null;
		}
		else {
			return getParameter(HASH);
		}
	}
}

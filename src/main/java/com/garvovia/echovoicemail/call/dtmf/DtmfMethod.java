/*
 * Accumulates the DTMF keys reported by one signalling method and tells whether they end with an
 * optional terminating string.
 */
package com.garvovia.echovoicemail.call.dtmf;

import com.garvovia.media.DtmfType;

public class DtmfMethod {
	
	private DtmfType m_type;
	
	private StringBuilder m_detectedKeys = new StringBuilder();
	
	private String m_terminatingChar;
	
	public DtmfMethod(DtmfType type) {
		this(type, null);
	}
	
	public DtmfMethod(DtmfType type, String terminatingChar) {
		m_type = type;
		m_terminatingChar = terminatingChar;
	}
	
	public boolean isTerminated() {
		// Needs a terminator and a non-empty buffer; for example, with "#", "45#" is terminated
		// and "45" is not.
		return ((m_terminatingChar != null) && (length() > 0) && m_detectedKeys.toString().endsWith(m_terminatingChar));
	}
	
	public DtmfType getType() {
		return m_type;
	}
	
	public int length() {
		return m_detectedKeys.length();
	}
	
	public void addKeys(String keys) {
		m_detectedKeys.append(keys);
	}
	
	public String detectedKeys() {
		return m_detectedKeys.toString();
	}
}

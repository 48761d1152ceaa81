/*
 * Keeps a separate DTMF key buffer for in-band, RFC 2833 and SIP INFO signalling. processDtmf
 * appends each report to its type's buffer unless the short window started by ignoreInputForAWhile
 * is still running. getDetectedKeys reads the longest buffer, and convertKeysToInteger turns that
 * result into a number. reset discards all buffers but keeps the terminator.
 */
package com.garvovia.echovoicemail.call.dtmf;

import com.garvovia.media.DtmfType;
import com.garvovia.shared.interfaces.ILog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DtmfProcessor {
	
	private Map<DtmfType, DtmfMethod> m_dtmfMethodsMap;
	
	private ILog m_log;
	
	private String m_terminatingChar;
	
	private long m_ignoreStartMilliseconds;
	
	private static final int TIME_OF_IGNORING_AFTER_INITIAL = 250;
	
	public DtmfProcessor(ILog log) {
		this(null, log);
	}
	
	public DtmfProcessor(String terminatingChar, ILog log) {
		m_log = log;
		m_terminatingChar = terminatingChar;
		initialize(terminatingChar);
	}
	
	private void initialize(String terminatingChar) {
		m_dtmfMethodsMap = new HashMap<DtmfType, DtmfMethod>();
		m_dtmfMethodsMap.put(DtmfType.INBAND, new DtmfMethod(DtmfType.INBAND, terminatingChar));
		m_dtmfMethodsMap.put(DtmfType.RFC_2833, new DtmfMethod(DtmfType.RFC_2833, terminatingChar));
		m_dtmfMethodsMap.put(DtmfType.SIP_INFO, new DtmfMethod(DtmfType.SIP_INFO, terminatingChar));
	}
	
	public void reset() {
		initialize(m_terminatingChar);
	}
	
	/**
	 * Picks the buffer holding the most keys; on a tie, the first in HashMap iteration order wins.
	 * The map always holds three entries, so the sorted list is never empty.
	 */
	private DtmfMethod getMethodWithLongestInput() {
		DtmfMethod longestMethod = null;
		
		ArrayList<Integer> list = new ArrayList<Integer>();
		
		for (DtmfMethod method : m_dtmfMethodsMap.values()) {
			list.add(method.length());
		}
		
		Collections.sort(list);
		
		int maxSize = list.get(list.size() - 1);
		
		for (DtmfMethod method : m_dtmfMethodsMap.values()) {
			if (method.length() == maxSize) {
				longestMethod = method;
				break;
			}
		}
		
		return longestMethod;
		
	}
	
	/**
	 * With a terminator, returns null until the longest buffer ends with it. For example, with
	 * "#", INBAND "12#" and RFC_2833 "1" return "12#". Without a terminator it returns the longest
	 * buffer, which may be "".
	 */
	public String getDetectedKeys() {
		String detectedKeys = null;
		
		DtmfMethod method = getMethodWithLongestInput();
		
		if (method != null) {
			if (m_terminatingChar != null) {
				if (method.isTerminated()) {
					detectedKeys = method.detectedKeys();
				}
			} else {
				detectedKeys = method.detectedKeys();
			}
		}
		
		return detectedKeys;
	}
	
	/**
	 * Each call restarts the 250 ms window from the current time; reset does not clear it.
	 */
	public void ignoreInputForAWhile() {
		m_ignoreStartMilliseconds = System.currentTimeMillis();
	}
	
	/**
	 * While m_ignoreStartMilliseconds is 0, nothing is ignored. After ignoreInputForAWhile, keys
	 * arriving within the next 250 ms are dropped.
	 */
	private boolean isIgnored() {
		return System.currentTimeMillis() < (m_ignoreStartMilliseconds + TIME_OF_IGNORING_AFTER_INITIAL);
	}
	
	public synchronized void processDtmf(String keys, DtmfType type) {
		m_log.doSummaryLog(String.format("Dtmf detected: %s, [TYPE=%s]", keys, type));
	
		if (!isIgnored()) {
			// Keys for a type missing from the map are dropped without a log entry.
			DtmfMethod method = m_dtmfMethodsMap.get(type);
			
			if (method != null) {
				method.addKeys(keys);
			}
		} else {
			m_log.doSummaryLog(String.format("Dtmf detected, but ignored"));
		}
	}
	
	/**
	 * Returns -1 for null, empty or non-numeric input.
	 */
	public int convertKeysToInteger(String detectedKeys) {
		int convertedKeys = -1;
		
		if (detectedKeys != null && !detectedKeys.isEmpty()) {
			try {
				// drop the terminating character
				detectedKeys = detectedKeys.substring(0, detectedKeys.length() - 1);
				
				convertedKeys =  Integer.parseInt(detectedKeys);
				
			} catch (NumberFormatException e) {
				m_log.doDebugLog(String.format("Invalid number if DTMF keys: %s", detectedKeys));
			}
		}
		
		m_log.doSummaryLog(String.format("Returning number = %d", convertedKeys));
		
		return convertedKeys;
	}
}

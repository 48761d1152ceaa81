/*
 * Splits one semicolon-separated part of an audio specification into AudioFile entries, built in
 * order and each resolved as it is created. toString joins their resolved names back into the same
 * form.
 */
package com.garvovia.echovoicemail.audio;

import com.garvovia.shared.logs.LoggerHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioGroup {
	
	private ArrayList<AudioFile> m_audioFiles =  new ArrayList<AudioFile>();
	private boolean m_isValid;	
	private String m_path;
	private String m_input;
	private LoggerHelper m_log;	
	
	public ArrayList<AudioFile> getAudioFiles() {
		return m_audioFiles;
	}

	public AudioGroup(String path, String input, LoggerHelper log) {
		m_log = log;
		m_path = path;
		m_input = input;		
		parse();
	}
	
	/**
	 * The pattern needs at least one non-semicolon character, so empty pieces such as the one
	 * between ";;" never become entries.
	 */
	private void parse() {
		Pattern p = Pattern.compile("([^;]+)", Pattern.CASE_INSENSITIVE);		
		Matcher m = p.matcher(m_input);			
		while (m.find()) {
			String match = m.group();
			if (match != null && !match.isEmpty())
				m_audioFiles.add(new AudioFile(m_path, match, m_log));
		}
	}
	
	/**
	 * A semicolon follows each file only when there are two or more: "a.wav" stays "a.wav", but
	 * two files give "a.wav;b.wav;".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		for (AudioFile audioFile : m_audioFiles) {
			sb.append(audioFile.getFile());
			
			if (m_audioFiles.size() > 1)
				sb.append(";");
		}			
		
		return sb.toString();
	}
}

/*
 * Turns a raw audio specification into its resolved form. Parts split on "|" become AudioGroup
 * instances, each splitting on ";" into files that are located or converted as they are built, and
 * the resolved names are joined back with the same separators.
 */
package com.garvovia.echovoicemail.audio;

import com.garvovia.echovoicemail.configuration.Settings;
import com.garvovia.shared.logs.LoggerHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioSequence {

	/**
	 * Consecutive pipes produce no empty group, because the pattern matches one or more non-pipe
	 * characters.
	 */
	private static ArrayList<AudioGroup> getAudioGroups(String path, String input, LoggerHelper log) {
		ArrayList<AudioGroup> audioGroups = new ArrayList<AudioGroup>();
		Pattern p = Pattern.compile("([^|]+)", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(input);

		while (m.find()) {
			String match = m.group();
			if (match != null && !match.isEmpty())
				audioGroups.add(new AudioGroup(path, match, log));
		}
		
		return audioGroups;
	}

	/**
	 * Relative names resolve against the Settings path. For example, "a.mp3|b.wav" yields
	 * "a.wav|b.wav|" once converted, while a single group gets no trailing pipe.
	 */
	public static String processAudioFile(String input, LoggerHelper log) {
		ArrayList<AudioGroup> audioGroups = getAudioGroups(Settings.getInstance().getPath(), input, log);
		StringBuilder sb = new StringBuilder();

		for (AudioGroup audioGroup : audioGroups) {
			sb.append(audioGroup.toString());

			if (audioGroups.size() > 1)
				sb.append("|");
		}
		
		return sb.toString();
	}
	
}

/*
 * Task naming an audio file to play: the element's simple string value goes through getAudioFile,
 * and the task is valid only when that result is neither null nor empty.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks;

import com.garvovia.echovoicemail.configuration.actions.tasks.base.Task;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.shared.utilities.StringUtils;

import org.w3c.dom.Element;

public class PlayFileTask
		extends Task {

	private String m_playAudioFile;

	public String getPlayAudioFile() {
		return m_playAudioFile;
	}

	public void setPlayAudioFile(String playAudioFile) {
		this.m_playAudioFile = playAudioFile;
	}

	/**
	 * Builds an unparsed task with no parent profile; only the two-argument constructor reads the
	 * element and sets m_isValid.
	 */
	public PlayFileTask() {
		super(null);
	}

	public PlayFileTask(final Profile parentProfile, final Element element) {
		super(parentProfile);
		m_isValid = parse(element);
	}

	private boolean parse(final Element element) {
		m_playAudioFile = getAudioFile(getSimpleString(element));
		m_log.doExtendedLog(String.format("Play audio: %s", m_playAudioFile));
		return !StringUtils.stringIsEmptyOrNull(m_playAudioFile);
	}

	@Override
	public String toString() {
		return String.format("PlayFileTask [file=%s]", m_playAudioFile);
	}

}

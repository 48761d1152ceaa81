/*
 * Task that records audio into a file. Parse reads the expected path, sets its extension to wav,
 * resolves it against the parent profile's record directory and creates the directories for it;
 * only then does it read the optional timeout and dtmf settings. IsTimeout and IsDtmf report
 * whether those settings were supplied, using 0 and null as the absent markers.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks;

import com.garvovia.echovoicemail.configuration.Settings;
import com.garvovia.echovoicemail.configuration.actions.tasks.base.Task;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.echovoicemail.utilities.FileUtilities;
import com.garvovia.shared.utilities.StringUtils;

import org.w3c.dom.Element;

public class RecordFileTask
		extends Task {

	private String m_audioFile;
	private int m_timeout;
	private String m_dtmf;

	public boolean IsDtmf() {
		return m_dtmf != null;
	}

	public boolean IsTimeout() {
		// A timeout explicitly configured as 0 cannot be told apart from no timeout.
		return m_timeout != 0;
	}

	public String getAudioFile() {
		return m_audioFile;
	}

	public void setAudioFile(String audioFile) {
		this.m_audioFile = audioFile;
	}

	public String getDtmf() {
		return m_dtmf;
	}

	public void setDtmf(String dtmf) {
		this.m_dtmf = dtmf;
	}

	public int getTimeout() {
		return m_timeout;
	}

	public void setTimeout(int timeout) {
		this.m_timeout = timeout;
	}

	public RecordFileTask() {
		super(null);
	}

	public RecordFileTask(final Profile parentProfile, final Element element) {
		super(parentProfile);
		m_isValid = parse(element);
	}

	private boolean parse(final Element element) {
		boolean isValid = false;
		m_log.doExtendedLog(String.format("~ RecordFile"));
		try {
			//audio file
			m_audioFile = getExpectedString("path", element);
			m_audioFile = FileUtilities.changeFileExtension(m_audioFile, "wav");
			m_audioFile = FileUtilities.getAbsolutePath(m_parentProfile.getRecordDirectory(),
					m_audioFile, false);
			m_log.doExtendedLog(String.format("Audio file: %s", m_audioFile));
			// When the directories cannot be created, isValid stays false and timeout and dtmf
			// keep their defaults of 0 and null.
			if (FileUtilities.createPathForFile(
					Settings.getInstance().getFileSeparator(), m_audioFile)) {
				//timeout
				setTimeout(getOptionalIntValue("timeout", 0, element));
				m_log.doExtendedLog(String.format("Timeout: %d", getTimeout()));
				//dtmf
				setDtmf(getOptionalString("dtmf", null, element));
				m_log.doExtendedLog(String.format("Dtmf: %s", getDtmf()));
				//isValid
				isValid = !StringUtils.stringIsEmptyOrNull(m_audioFile);
			}
		}
		catch (Exception e) {
			// Any exception while reading or resolving the path lands here and leaves the task
			// invalid.
			m_log.doErrorLog(String.format("Unable to parse RecordFile task",
					e.getMessage()));
			isValid = false;
		}
		m_log.doExtendedLog(String.format("~ End of recordFile"));
		return isValid;
	}

	@Override
	public String toString() {
		return String.format(
				"RecordFileTask [audioFile=%s, dtmf=%s, timeout=%d]", m_audioFile,
				m_dtmf, m_timeout);
	}
}

/*
 * Builds a file-copy task from an XML element, storing its source and destination paths after both
 * pass through getFile. The no-argument constructor and setters let code build one directly.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks;

import com.garvovia.echovoicemail.configuration.actions.tasks.base.Task;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.shared.utilities.StringUtils;

import org.w3c.dom.Element;

public class CopyFileTask
		extends Task {

	private String m_sourceFile;

	public String getSourceFile() {
		return m_sourceFile;
	}

	public void setSourceFile(String sourceFile) {
		this.m_sourceFile = sourceFile;
	}

	private String m_destinationFile;

	public String getDestinationFile() {
		return m_destinationFile;
	}

	public void setDestinationFile(String destinationFile) {
		this.m_destinationFile = destinationFile;
	}

	/**
	 * No parent profile is set, and both paths stay null until the setters fill them.
	 */
	public CopyFileTask() {
		super(null);
	}

	public CopyFileTask(final Profile parentProfile, final Element element) {
		super(parentProfile);
		// Validity is decided once here; the setters below never change it.
		m_isValid = parse(element);
	}

	/**
	 * Both source and destination attributes are read and passed through getFile. A failure
	 * reading either one is caught and marks the task invalid.
	 */
	private boolean parse(final Element element) {
		// Starts true but is always replaced, by the path check or by the catch.
		boolean isValid = true;
		try {
			// Source is read first, so if it throws, destination is never read and stays null.
			m_sourceFile = getFile(getExpectedString("source", element));
			m_destinationFile = getFile(getExpectedString("destination",
					element));
			m_log.doExtendedLog(String.format(
					"Source file: %s, destination file: %s", m_sourceFile,
					m_destinationFile));
			// Both resolved paths must be non-empty; one alone is not enough.
			isValid = !StringUtils.stringIsEmptyOrNull(m_sourceFile)
					&& !StringUtils.stringIsEmptyOrNull(m_destinationFile);
		}
		catch (Exception e) {
			m_log.doErrorLog(String.format("Unable to parse CopyFile task",
					e.getMessage()));
			isValid = false;
		}
		return isValid;
	}

	@Override
	public String toString() {
		return String.format(
				"CopyFileTask [sourceFile=%s, destinationFile=%s]", m_sourceFile,
				m_destinationFile);
	}
}

/*
 * Task naming a file to delete: the element's simple string value is passed through getFile, and
 * the result is stored and logged.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks;

import com.garvovia.echovoicemail.configuration.actions.tasks.base.Task;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.shared.utilities.StringUtils;

import org.w3c.dom.Element;

public class DeleteFileTask
		extends Task {

	private String m_fileToDelete;

	public String getFileToDelete() {
		return m_fileToDelete;
	}

	public void setFileToDelete(String fileToDelete) {
		this.m_fileToDelete = fileToDelete;
	}

	public DeleteFileTask() {
		super(null);
	}

	public DeleteFileTask(final Profile parentProfile, final Element element) {
		super(parentProfile);
		m_isValid = parse(element);
	}

	private boolean parse(final Element element) {
		m_fileToDelete = getFile(getSimpleString(element));
		m_log.doExtendedLog(String.format("File to delete: %s", m_fileToDelete));
		// Validity is judged on getFile's result, not on the raw element text, and a null or empty
		// result marks the task invalid.
		return !StringUtils.stringIsEmptyOrNull(m_fileToDelete);
	}

	@Override
	public String toString() {
		return String.format("DeleteFileTask [fileToDelete=%s]", m_fileToDelete);
	}

}

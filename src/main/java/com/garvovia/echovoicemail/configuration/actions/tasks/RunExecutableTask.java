/*
 * Task describing an external program to run: the app setting is required and the param setting
 * optional, defaulting to an empty string. The task is valid only when the executable name is
 * neither null nor empty, and any exception while reading the settings marks it invalid.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks;

import com.garvovia.echovoicemail.configuration.actions.tasks.base.Task;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.shared.utilities.StringUtils;

import org.w3c.dom.Element;

public class RunExecutableTask
		extends Task {

	private String m_executable;

	public String getExecutable() {
		return m_executable;
	}

	public void setExecutable(String executable) {
		this.m_executable = executable;
	}

	private String m_parameters;

	public String getParameters() {
		return m_parameters;
	}

	public void setParameters(String parameters) {
		this.m_parameters = parameters;
	}

	public RunExecutableTask() {
		super(null);
	}

	public RunExecutableTask(final Profile parentProfile, final Element element) {
		super(parentProfile);
		m_isValid = parse(element);
	}

	private boolean parse(final Element element) {
		// Starts true, but every path through the try or the catch overwrites it, so the stored
		// value is decided by the checks below.
		boolean isValid = true;
		try {
			m_executable = getExpectedString("app", element);
			m_parameters = getOptionalString("param", "", element);
			m_log.doExtendedLog(String.format(
					"Executable: %s, parameters: %s", m_executable,
					m_parameters));
			isValid = !StringUtils.stringIsEmptyOrNull(m_executable);
		}
		catch (Exception e) {
			m_log.doErrorLog(String.format("Unable to parse runexecutabletask",
					e.getMessage()));
			isValid = false;
		}
		return isValid;
	}

	@Override
	public String toString() {
		return String.format(
				"RunExecutableTask [executable=%s, parameters=%s]", m_executable,
				m_parameters);
	}
}

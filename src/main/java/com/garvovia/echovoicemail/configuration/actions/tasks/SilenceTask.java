/*
 * Task holding a pause length in milliseconds, parsed with Integer.parseInt from the element's
 * simple string value. Text such as "500" gives 500; non-numeric text, null, or a value beyond int
 * range such as "3000000000" throws, and the catch marks the task invalid. Negative numbers like
 * "-5" parse and are kept.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks;

import com.garvovia.echovoicemail.configuration.actions.tasks.base.Task;
import com.garvovia.echovoicemail.configuration.profiles.Profile;

import org.w3c.dom.Element;

public class SilenceTask
		extends Task {

	private int m_milliseconds;

	public int getMilliseconds() {
		return m_milliseconds;
	}

	public void setMilliseconds(int milliseconds) {
		this.m_milliseconds = milliseconds;
	}

	public SilenceTask() {
		super(null);
	}

	public SilenceTask(final Profile parentProfile, final Element element) {
		super(parentProfile);
		m_isValid = parse(element);
	}

	private boolean parse(final Element element) {
		boolean isValid = true;
		try {
			m_milliseconds = Integer.parseInt(getSimpleString(element));
			m_log.doExtendedLog(String.format("Milliseconds: %d", m_milliseconds));
		}
		catch (Exception e) {
			m_log.doErrorLog(String.format("Unable to parse silencetask",
					e.getMessage()));
			isValid = false;
		}
		return isValid;

	}

	@Override
	public String toString() {
		return String.format("SilenceTask [milliseconds=%d]", m_milliseconds);
	}

}

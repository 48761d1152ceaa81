/*
 * Task holding a goto target read from the element's simple string value; a null or empty target
 * makes the task invalid.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks;

import com.garvovia.echovoicemail.configuration.actions.tasks.base.Task;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.shared.utilities.StringUtils;

import org.w3c.dom.Element;

public class GoToTask
		extends Task {

	/**
	 * These marker strings are public for other code; parse does not compare the target against
	 * them, so any non-empty value, them included, is accepted.
	 */
	public final static String SELF = "%self%";
	public final static String PREVIOUS = "%previous%";
	private String m_goTo;

	public String getGoTo() {
		return m_goTo;
	}

	public void setGoTo(String goTo) {
		this.m_goTo = goTo;
	}

	public GoToTask() {
		super(null);
	}

	public GoToTask(final Profile parentProfile, final Element element) {
		super(parentProfile);
		m_isValid = parse(element);
	}

	private boolean parse(final Element element) {
		m_goTo = getSimpleString(element);
		m_log.doExtendedLog(String.format("GoTo statement: %s", m_goTo));
		return !StringUtils.stringIsEmptyOrNull(m_goTo);
	}

	@Override
	public String toString() {
		return String.format("GoToTask [goTo=%s]", m_goTo);
	}
}

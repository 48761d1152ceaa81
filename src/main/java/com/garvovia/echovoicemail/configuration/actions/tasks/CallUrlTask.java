/*
 * Task holding a URL taken from the element's simple string value; parse logs it and marks the
 * task valid only when that value is neither null nor empty. The no-argument constructor passes a
 * null profile and skips parsing.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks;

import com.garvovia.echovoicemail.configuration.actions.tasks.base.Task;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.shared.utilities.StringUtils;

import org.w3c.dom.Element;

public class CallUrlTask
		extends Task {

	private String m_url;

	public String getUrl() {
		return m_url;
	}

	public void setUrl(String url) {
		this.m_url = url;
	}

	public CallUrlTask() {
		super(null);
	}

	public CallUrlTask(final Profile parentProfile, final Element element) {
		super(parentProfile);
		m_isValid = parse(element);
	}

	private boolean parse(final Element element) {
		m_url = getSimpleString(element);
		m_log.doExtendedLog(String.format("Url to call: %s", m_url));
		return !StringUtils.stringIsEmptyOrNull(m_url);
	}

	@Override
	public String toString() {
		return String.format("CallUrlTask [url=%s]", m_url);
	}
}

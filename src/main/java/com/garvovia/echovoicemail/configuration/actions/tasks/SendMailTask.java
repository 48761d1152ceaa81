/*
 * Task whose mail settings come from its element: parse keeps the element and builds one
 * SendMailSettings from it only to decide validity. Later callers get a new instance on each call
 * from getSendMailSettings, which relies on parse having stored the element.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks;

import com.garvovia.echovoicemail.configuration.actions.tasks.base.Task;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.echovoicemail.configuration.settings.SendMailSettings;

import org.w3c.dom.Element;

public class SendMailTask
		extends Task {

	private SendMailSettings m_newSendMailSettings;
	private Element m_element;

	/**
	 * Settings read afresh for each call, because the task fills the call's variables into them.
	 */
	public SendMailSettings getSendMailSettings() {
		return new SendMailSettings(m_element);
	}

	public SendMailTask() {
		super(null);
	}

	public SendMailTask(final Profile parentProfile, final Element element) {
		super(parentProfile);
		m_isValid = parse(element);
	}

	private boolean parse(final Element element) {
		m_element = element;
		m_newSendMailSettings = new SendMailSettings(element);
		return m_newSendMailSettings.isValid();
	}
}

package com.garvovia.echovoicemail.configuration.actions.tasks;

import com.garvovia.echovoicemail.configuration.actions.tasks.base.Task;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.echovoicemail.configuration.settings.SendMailSettings;

import org.w3c.dom.Element;

public class SendMailTask
		extends Task {

	private SendMailSettings m_newSendMailSettings;

	public SendMailSettings getSendMailSettings() {
		return m_newSendMailSettings;
	}

	public SendMailTask() {
		super((Profile) null);
	}

	public SendMailTask(final Profile parentProfile, final Element element) {
		super(parentProfile);
		m_isValid = parse(element);
	}

	/**
	 * Validity rests entirely on the SendMailSettings built from this same element.
	 */
	private boolean parse(final Element element) {
		m_newSendMailSettings = new SendMailSettings(element);
		return m_newSendMailSettings.isValid();
	}
}

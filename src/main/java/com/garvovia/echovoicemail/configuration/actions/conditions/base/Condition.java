/*
 * Abstract base for action conditions, whose static factory picks one concrete condition from an
 * element's settings.
 */
package com.garvovia.echovoicemail.configuration.actions.conditions.base;

import com.garvovia.echovoicemail.configuration.SettingsBase;
import com.garvovia.echovoicemail.configuration.actions.conditions.BusyCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.DtmfCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.TimeoutCondition;

import org.w3c.dom.Element;

public abstract class Condition
		extends SettingsBase {

	/**
	 * Dtmf is checked before busy, and busy before timeout, so an element with both dtmf and busy
	 * yields a DtmfCondition. With none of them, or a timeout equal to the -1 default, the result
	 * is null.
	 */
	public static Condition constructCondition(final Element element) {
		Condition identifiedCondition = null;
		String condition = null;
		if ((condition = getOptionalString("dtmf", null, element)) != null) {
			boolean isRegex = getOptionalBooleanValue("isRegex", false, element);
			identifiedCondition = new DtmfCondition(condition, isRegex);
		}
		else if ((condition = getOptionalString("busy", null, element)) != null) {
			identifiedCondition = new BusyCondition();
		}
		else {
			int timeout;
			if ((timeout = getOptionalIntValue("timeout", -1, element)) != -1) {
				identifiedCondition = new TimeoutCondition(timeout);
			}
		}
		return identifiedCondition;
	}
}

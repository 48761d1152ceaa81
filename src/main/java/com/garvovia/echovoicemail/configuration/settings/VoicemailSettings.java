/*
 * Voicemail account. The base constructor parses the element and builds profiles through
 * parseProfile, then this constructor sets the voicemail type and name.
 */
package com.garvovia.echovoicemail.configuration.settings;

import com.garvovia.echovoicemail.configuration.AccountType;
import com.garvovia.echovoicemail.configuration.SettingsDefault;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.echovoicemail.configuration.profiles.VoicemailProfile;

import org.w3c.dom.Element;

public class VoicemailSettings extends AccountSettings {

	public VoicemailSettings(Element accountElement) {
		super(accountElement);
		// Runs after super() has already parsed the element and built the profiles.
		setAccountType(AccountType.voicemail);
		m_name = SettingsDefault.Account.Voicemail.NAME;
	}

	@Override
	protected Profile parseProfile(Element el) {
		// Invalid profiles returned here are dropped by the base class rather than stored.
		return new VoicemailProfile(this, el);
	}
	
}

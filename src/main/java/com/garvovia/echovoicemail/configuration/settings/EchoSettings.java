/*
 * Echo account. The base constructor parses the element and builds the profiles through
 * parseProfile, then this constructor sets the echo type and name.
 */
package com.garvovia.echovoicemail.configuration.settings;

import com.garvovia.echovoicemail.configuration.AccountType;
import com.garvovia.echovoicemail.configuration.SettingsDefault;
import com.garvovia.echovoicemail.configuration.profiles.EchoProfile;
import com.garvovia.echovoicemail.configuration.profiles.Profile;

import org.w3c.dom.Element;

public class EchoSettings extends AccountSettings {
	
	public EchoSettings(Element accountElement) {
		super(accountElement);
		// Runs after super() has already parsed the element and built the profiles.
		setAccountType(AccountType.echo);
		m_name = SettingsDefault.Account.Echo.NAME;
	}

	@Override
	protected Profile parseProfile(Element el) {
		// Each echo profile is built with this settings object as its account.
		return new EchoProfile(this, el);
	}

}

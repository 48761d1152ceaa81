/*
 * Auto attendant account. The base constructor parses the element and may call parseProfile for
 * each profile element; this constructor then sets the auto attendant type and name.
 */
package com.garvovia.echovoicemail.configuration.settings;

import com.garvovia.echovoicemail.configuration.AccountType;
import com.garvovia.echovoicemail.configuration.SettingsDefault;
import com.garvovia.echovoicemail.configuration.profiles.AutoAttendantProfile;
import com.garvovia.echovoicemail.configuration.profiles.Profile;

import org.w3c.dom.Element;

public class AutoAttendantSettings extends AccountSettings 
{
	public AutoAttendantSettings(Element accountElement) 
	{
		super(accountElement);
		// Runs after super() has already parsed the element and built the profiles.
		setAccountType(AccountType.autoattendant);
		m_name = SettingsDefault.Account.AutoAttendant.NAME;
	}

	@Override
	protected Profile parseProfile(Element el) {
		// The profile receives this settings object while its account type and name are still
		// unset.
		return new AutoAttendantProfile(this, el);
	}
}

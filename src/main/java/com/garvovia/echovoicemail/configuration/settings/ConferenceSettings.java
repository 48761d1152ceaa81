/*
 * Conference account that adds a store setting. The base constructor first parses the shared
 * fields and profiles. This constructor then sets the type and name and reads the store with its
 * own parse. That method is private to this class, so the base constructor still calls its own
 * parse, not this one.
 */
package com.garvovia.echovoicemail.configuration.settings;

import com.garvovia.echovoicemail.configuration.AccountType;
import com.garvovia.echovoicemail.configuration.SettingsDefault;
import com.garvovia.echovoicemail.configuration.profiles.ConferenceProfile;
import com.garvovia.echovoicemail.configuration.profiles.Profile;

import org.w3c.dom.Element;

public class ConferenceSettings extends AccountSettings {
	private String m_store;
	
	public String getStore() {
		return m_store;
	}

	public void setStore(String m_store) {
		this.m_store = m_store;
	}

	
	
	public ConferenceSettings(Element accountElement) {
		super(accountElement);
		setAccountType(AccountType.conference);
		m_name = SettingsDefault.Account.Conference.NAME;
		
		// &= keeps the account invalid if the base parse failed. The store is read even then.
		m_isValid &= parse(accountElement);
	}

	
	@Override
	protected Profile parseProfile(Element el) {
		return new ConferenceProfile(this, el);
	}
	

	/**
	 * Starts at true and becomes false only when reading the store throws, so through &= the store
	 * can only lower the account's validity.
	 */
	private boolean parse(Element accountElement) {
		boolean isValid = true;
		
		try
		{
			// With no store tag this relative default path is used.
			setStore(getOptionalString("store", SettingsDefault.Account.Conference.STORE, accountElement));
			doValueLog(String.format("Store: %s", getStore()));
		}
		catch (Exception e)
		{
			m_log.doErrorLog(String.format("Unable to parse conference settings: %s", e.getMessage()));
			isValid = false;
		}
		
		return isValid;
	}


}

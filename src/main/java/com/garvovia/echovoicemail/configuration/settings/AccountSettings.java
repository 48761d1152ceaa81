/*
 * Turns one account element of the XML configuration into connection fields and a list of
 * profiles, and records whether the account is valid. createSettings picks a concrete subclass
 * from a type string, and each constructor runs parse and stores its result in m_isValid. parse
 * reads the active flag first. Only for an active account does it then read description, override
 * login, server, user, password and proxy, then the shared values through parseSharedValues, and
 * finally the profiles. Each profile element is built by the subclass's parseProfile, so an
 * account is valid only when at least one valid profile results.
 */
package com.garvovia.echovoicemail.configuration.settings;

import com.garvovia.echovoicemail.configuration.AccountType;
import com.garvovia.echovoicemail.configuration.Settings;
import com.garvovia.echovoicemail.configuration.SettingsDefault;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.echovoicemail.configuration.shared.SharedSettings;
import com.garvovia.shared.utilities.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public abstract class AccountSettings extends SharedSettings {
	private String m_username;
		
	private String m_id;
	private boolean m_isActive;
	private AccountType m_accountType;
	private String m_server; // the domain
	private String m_proxy; // the destination host name/ip
	/**
	 * Holds the port parsed from a host:port proxy, or the global SIP port from Settings when the
	 * proxy has no colon; it stays 0 if the proxy has a colon but does not match the host:port
	 * pattern.
	 */
	private int m_sipPort;
	private String m_password;
	private String m_description;
	private boolean m_overrideLogin; 
	
	
	/**
	 * Filled only by parseProfiles, and only with profiles whose isValid is true; getProfiles
	 * returns this same list, so changes made by callers affect the account.
	 */
	protected ArrayList<Profile> m_profiles = new ArrayList<Profile>();
	protected String m_name;

	
	public ArrayList<Profile> getProfiles() { return m_profiles; }
	
	
	public String getRegistrar() {
		return getServer();
	}

	public String getUsername() {
		// A user that already contains "@" is returned unchanged; otherwise the server is
		// appended, so user U with server S gives U@S.
		String username = getUser();
		if (!username.contains("@")) {
			username = String.format("%s@%s", getUser(), getServer());
		}
		
		return username;
	}


	public String getName() {
		return m_name;
	}

	public String getId() {
		return m_id;
	}

	public void setId(String id) {
		this.m_id = id;
	}
	
	public boolean isActive() {
		return m_isActive;
	}

	public void setIsActive(boolean m_isActive) {
		this.m_isActive = m_isActive;
	}
	
	public AccountType getAccountType() {
		return m_accountType;
	}
	
	public void setAccountType(AccountType m_accountType) {
		this.m_accountType = m_accountType;
	}
	
	public String getServer() {
		return m_server;
	}

	public void setServer(String m_server) {
		this.m_server = m_server;
	}
	
	public String getProxy() {
		return m_proxy;
	}

	public void setProxy(String m_proxy) {
		this.m_proxy = m_proxy;
	}	
	
	public int getSipPort() {
		return m_sipPort;
	}
	
	public void setSipPort(int m_sipPort) {
		this.m_sipPort = m_sipPort;
	}
	
	public String getUser() {
		return m_username;
	}

	public void setUsername(String m_username) {
		this.m_username = m_username;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String m_password) {
		this.m_password = m_password;
	}
	
	public String getDescription() {
		return m_description;
	}

	public void setDescription(String m_description) {
		this.m_description = m_description;
	}
	
	public boolean getOverrideLogin() {
		return m_overrideLogin;
	}

	public void setOverrideLogin(boolean m_overrideLogin) {
		this.m_overrideLogin = m_overrideLogin;
	}
	
	
	public String getDestination() {
		String dest = getProxy();
		if (dest == null) {
			dest = getServer();
		}
		
		return dest;
	}
	
	
	
	

	/**
	 * parse runs inside this constructor, before any subclass field initializers or constructor
	 * body, so parseProfile implementations cannot rely on subclass instance fields being set yet.
	 */
	public AccountSettings(Element accountElement) {
		m_isValid = parse(accountElement);
	}

	
	/**
	 * Matches four type names case-insensitively; any other type returns null, which callers must
	 * handle.
	 */
	public static AccountSettings createSettings(String type, Element accountElement) {
		AccountSettings settings = null;
		
		if (type.equalsIgnoreCase("echo")) {
			settings = new EchoSettings(accountElement);
		} else if (type.equalsIgnoreCase("voicemail")) {
			settings = new VoicemailSettings(accountElement);
		} else if (type.equalsIgnoreCase("autoattendant")) {
			settings = new AutoAttendantSettings(accountElement);
		} else if (type.equalsIgnoreCase("conference")) {
			settings = new ConferenceSettings(accountElement);
		}
		
		return settings;
	}
	

	
	private boolean parse(Element accountElement) {	
		// Starts false, and only a successful parseProfiles at the end makes it true, so an
		// inactive account is also reported as invalid.
		boolean isValid = false;
		
		try
		{				
			setIsActive(getOptionalBooleanValue("active", SettingsDefault.Account.IS_ACTIVE, accountElement));
			doValueLog(String.format("Is active: %s", isActive()));			

			if (isActive())
			{
				// Set description		
				setDescription(getOptionalString("description", SettingsDefault.Account.DESCRIPTION, accountElement));
				doValueLog(String.format("Description: %s", getDescription()));				
				
				setOverrideLogin(getOptionalBooleanValue("overridelogin", SettingsDefault.Account.OVERRIDE_LOGIN, accountElement));
				doValueLog(String.format("Override login: %s", getOverrideLogin()));
				
				// Set server settings
				setServer(getExpectedString("server", accountElement));
				doValueLog(String.format("Server: %s", getServer()));
				
				
				// Try retrieving whole username
				setUsername(getExpectedString("user", accountElement));
				doValueLog(String.format("User: %s", getUser()));
				
				setPassword(getExpectedString("pass", accountElement));
				doValueLog(String.format("Password: Explicitly not logged!"));
			
				parseProxy(getOptionalString("proxy", SettingsDefault.Account.PROXY, accountElement));
				
				// Profiles are parsed only when the shared values succeed; a failure there leaves
				// the account invalid with no profiles.
				if (parseSharedValues(Settings.getInstance(), accountElement)) {
						isValid = parseProfiles(accountElement);
				}
			}
			else
			{
				m_log.doSummaryLog("Parsed account in voicemail.xml is not active and will not affect configuration");
			}
		}
		catch (Exception e)
		{
			m_log.doErrorLog(String.format("Unable to parse main settings: %s", e.getMessage()));
			isValid = false;
		}

		return isValid;
	}

	private void parseProxy(String proxy) throws Exception {
		if (proxy.contains(":")) {
			// Takes the first run of non-colon characters followed by a colon and digits, so
			// "host:5070" gives proxy "host" and port 5070.
			Pattern pattern = Pattern.compile("([^:]+):([0-9]+)");
			Matcher matcher = pattern.matcher(proxy);
			// With no match, for example "host:abc", neither proxy nor port is set and both keep
			// their earlier values.
			if (matcher.find()) {
				String foundProxy = matcher.group(1);
				String foundPort = matcher.group(2);
				
				if (StringUtils.stringIsEmptyOrNull(foundProxy)) { throw new Exception("Invalid proxy settings");}
				setProxy(foundProxy);
				
				if (StringUtils.stringIsEmptyOrNull(foundPort)) { throw new Exception("Invalid SIP port settings");}
				// A digit run too large for an int makes parseInt throw NumberFormatException,
				// which parse catches, marking the account invalid.
				setSipPort(Integer.parseInt(foundPort));
			}						
			
		} else {
			setProxy(proxy);
			// No port given, fall back to the globally configured SIP port
			setSipPort(Settings.getInstance().getSipPort());
		}
		
		doValueLog(String.format("Proxy: %s, port: %d", getProxy(), getSipPort()));
	}

	
	private boolean parseProfiles(Element accountElement) {
			
		try
		{
			// Collects the profile elements that lie under a profiles element inside this account.
			LinkedList<Element> profiles = getElementNodes("profiles//profile", accountElement);

			if (profiles != null)
			{
				for (Element profileElement : profiles)
				{
					m_log.doDebugLog(String.format("Found profiles: %d", profiles.size()));
					Profile parsedProfile = parseProfile(profileElement);
					// Invalid profiles are skipped silently, so the remaining ones are still kept.
					if (parsedProfile.isValid()) {
						m_profiles.add(parsedProfile);
					}
				}
			}
			else
			{
				m_log.doErrorLog("Unable to parse profiles, because none were found");
			}
		}
		catch (Exception e)
		{
			m_log.doErrorLog(String.format("Unable to parse profiles: %s", e.getMessage()));
		}

		return m_profiles.size() > 0;
	}
	
	/**
	 * Must return a non-null Profile; a null makes the isValid call throw, which stops parsing of
	 * the remaining profiles.
	 */
	protected abstract Profile parseProfile(Element el);

}

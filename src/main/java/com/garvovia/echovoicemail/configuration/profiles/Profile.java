/*
 * Abstract base for call-handling profiles. Its constructor stores the owning account settings and
 * parses the attributes every profile shares: time, regex, id and maximum call time, each with a
 * SettingsDefault fallback. It then delegates to parseSharedValues. The outcome goes into
 * m_isValid, which each subclass then ANDs with its own parse result after this constructor
 * returns. Subclass fields are not yet set while this parse runs.
 */
package com.garvovia.echovoicemail.configuration.profiles;

import com.garvovia.echovoicemail.configuration.SettingsDefault;
import com.garvovia.echovoicemail.configuration.settings.AccountSettings;
import com.garvovia.echovoicemail.configuration.shared.SharedSettings;

import org.w3c.dom.Element;

public abstract class Profile extends SharedSettings {
    private String m_regex;
    private String m_time;
    private String m_id;
    private int m_maxCallTime;
    
    /**
     * Assigned before parse because parseSharedValues receives it, and tasks reach the server name
     * through it.
     */
    private AccountSettings m_parentSettings;

    public AccountSettings getParentSettings() {
        return m_parentSettings;
    }

    public String getId() {
        return m_id;
    }
    
    public void setId(String id) {
        m_id = id;
    }
    
    public String getRegex() {
        return m_regex;
    }

    public void setRegex(String regex) {
        m_regex = regex;
    }

    public String getTime() {
        return m_time;
    }

    public void setTime(String time) {
        m_time = time;
    }

    public int getMaxCallTime() {
        return m_maxCallTime;
    }

    public void setMaxCallTime(int maxCallTime) {
        m_maxCallTime = maxCallTime;
    }
    
    public Profile(AccountSettings parentSettings, Element profileElement) {
        m_parentSettings = parentSettings;
        // Runs inside the constructor, so nothing here may depend on subclass state, which is
        // initialized only after this returns.
        m_isValid = parse(profileElement);
    }
   
    private boolean parse(Element profileElement) {
        m_log.doExtendedLog(String.format("Parsing profile's shared values"));
        
        boolean isValid = true;
        
        try {
            setTime(getOptionalString("time", SettingsDefault.Profile.TIME, profileElement));
            doValueLog(String.format("Time: %s", getTime()));
            
            setRegex(getOptionalString("regex", SettingsDefault.Profile.REGEX, profileElement));
            doValueLog(String.format("Regex: %s", getRegex()));
            
            setId(getOptionalString("id", SettingsDefault.Profile.ID, profileElement));
            doValueLog(String.format("Id: %s", getId()));
           
            setMaxCallTime(getOptionalIntValue("maxcalltime", SettingsDefault.Profile.MAX_CALL_TIME, profileElement));
            doValueLog(String.format("Max call time: %d", getMaxCallTime()));
            
            // Replaces isValid, so the four values above affect validity only by throwing.
            isValid = parseSharedValues(m_parentSettings, profileElement);
        } catch (Exception e) {
            m_log.doErrorLog(String.format("Unable to parse profile values: %s", e.getMessage()));
            isValid = false;
        }
        
        return isValid;
    }
}

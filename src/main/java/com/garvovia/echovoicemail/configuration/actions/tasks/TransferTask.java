/*
 * Builds a call-transfer task from an XML element, reading the element's value as the target URI
 * through getSimpleString. A bare target without "@" gets the server of the owning profile's
 * account settings appended as its domain. The parse result is stored in m_isValid instead of
 * being thrown, so callers learn of a bad element only through that flag.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks;

import com.garvovia.echovoicemail.configuration.actions.tasks.base.Task;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.shared.utilities.StringUtils;

import org.w3c.dom.Element;

public class TransferTask extends Task
{
    private String m_uri;
   
    public String getUri()
    {
        return m_uri;
    }

    public void setUri(String uri)
    {
        m_uri = uri;
    }

    /**
     * Passes a null parent profile and skips parsing, so m_uri stays null until setUri is called.
     */
    public TransferTask() {
        super(null);
    }
    
    public TransferTask(Profile parentProfile, Element element) {
        super(parentProfile);
        m_isValid = parse(element);
    }

    private boolean parse(Element element) {
        boolean isValid = true;

        try {
            // If this yields null, the contains call below throws a NullPointerException, which
            // the catch turns into an invalid task.
            m_uri = getSimpleString(element);
           
            // Append the server's domain when no domain was given
            if (!m_uri.contains("@"))
            {
                m_uri = String.format("%s@%s", m_uri, m_parentProfile.getParentSettings().getServer());
            }
            
            m_log.doExtendedLog(String.format("Uri: %s", m_uri));

            isValid = !StringUtils.stringIsEmptyOrNull(m_uri);
        } catch (Exception e) {
            m_log.doErrorLog(String.format("Unable to parse transfertask: %s", e.getMessage()));
            isValid = false;
        }
        
        return isValid;
    }

    @Override
    public String toString() {
        return String.format("TransferTask [uri=%s]", m_uri);
    }
}

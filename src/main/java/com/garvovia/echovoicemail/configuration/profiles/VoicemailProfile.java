/*
 * Voicemail profile that reads the first sendmail element under the profile into SendMailSettings
 * and stores it. After the shared Profile fields are parsed, the profile is valid only if such an
 * element exists and its settings parse as valid.
 */
package com.garvovia.echovoicemail.configuration.profiles;

import com.garvovia.echovoicemail.configuration.settings.AccountSettings;
import com.garvovia.echovoicemail.configuration.settings.SendMailSettings;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VoicemailProfile extends Profile
{
    private SendMailSettings m_sendMailSettings;
    
    public SendMailSettings getSendMailSettings()
    {
        return m_sendMailSettings;
    }

    public void setSendMailSettings(SendMailSettings sendMailSettings)
    {
        m_sendMailSettings = sendMailSettings;
    }

    public VoicemailProfile(AccountSettings parentSettings, Element profileElement)
    {
        super(parentSettings, profileElement);
        
        m_isValid &= parse(profileElement);
    }
    
    private boolean parse(Element profileElement)
    {
        // Starts false so that a profile without any sendmail element is invalid.
        boolean isValid = false;
        
        m_log.doExtendedLog(String.format("\n# Voicemail profile"));
       
        try
        {
            // getElementsByTagName searches all descendants in document order, not just direct
            // children, and only the first match is used.
            NodeList sendmailNodes = profileElement.getElementsByTagName("sendmail");
            
            if(sendmailNodes != null && sendmailNodes.getLength() > 0)
            {
                Node sendmailNode = sendmailNodes.item(0);
                SendMailSettings sendMail = new SendMailSettings((Element)sendmailNode);
                setSendMailSettings(sendMail); 
                
                // The settings stay stored even when invalid, so getSendMailSettings can return an
                // object whose own validity is false.
                isValid = sendMail.isValid();
            }
        } catch (Exception e)
        {
            m_log.doErrorLog(String.format("Unable to parse voicemail profile: %s", e.getMessage()));
            
            isValid = false;
        }
        
        return isValid;
    }
}

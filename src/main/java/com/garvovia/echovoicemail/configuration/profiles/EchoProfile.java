/*
 * Echo profile that, after the shared Profile fields, reads the audio file played in the middle of
 * the echo (defaulting to a SettingsDefault constant) and a repeat flag. The result is combined
 * with the base parse result, so either failure leaves the profile invalid.
 */
package com.garvovia.echovoicemail.configuration.profiles;

import com.garvovia.echovoicemail.configuration.SettingsDefault;
import com.garvovia.echovoicemail.configuration.settings.AccountSettings;

import org.w3c.dom.Element;

public class EchoProfile extends Profile
{
    
    private String m_playMiddleAudioFile;
    private boolean m_repeat;
    
    public String getPlayMiddleAudioFile()
    {
        return m_playMiddleAudioFile;
    }

    public void setPlayMiddleAudioFile(String playMiddleAudioFile)
    {
        m_playMiddleAudioFile = playMiddleAudioFile;
    }
    
    public boolean getRepeat()
    {
        return m_repeat;
    }
    
    public void setRepeat(boolean repeat)
    {
        m_repeat = repeat;
    }
    
    public EchoProfile(AccountSettings parentSettings, Element profileElement)
    {
        super(parentSettings, profileElement);
        // Runs after the base constructor, so the shared fields are already set and a base failure
        // is kept by the &=.
        m_isValid &= parse(profileElement);
    }

    private boolean parse(Element profileElement)
    {
        boolean isValid = true;
        
        m_log.doExtendedLog(String.format("\n# Echo profile"));

        try
        {
            setPlayMiddleAudioFile(getAudioFile("playmiddleaudiofile", SettingsDefault.Profile.Echo.PLAY_MIDDLE_AUDIO_FILE, profileElement));
            doValueLog(String.format("Play middle audio file: %s", getPlayMiddleAudioFile()));
           
            // Only the exact text "1" turns repeat on; a missing value defaults to "0", and "true"
            // or " 1" also give false.
            setRepeat("1".equals(getOptionalString("repeat", "0", profileElement)));
            doValueLog(String.format("Repeat: %s", String.valueOf(getRepeat())));
        } catch (Exception e)
        {
            m_log.doErrorLog(String.format("Unable to parse echo profile: %s", e.getMessage()));
            // Values set before the exception stay in place even though the profile is marked
            // invalid.
            isValid = false;
        }

        return isValid;
    }
}

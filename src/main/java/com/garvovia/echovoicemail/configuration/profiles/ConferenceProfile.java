/*
 * Reads a conference profile's settings from the first "conference" element under the profile
 * element, using SettingsDefault values where a tag is absent. Construction runs in two stages.
 * The Profile constructor parses the shared values and sets m_isValid, then this constructor runs
 * parse and ANDs its result in. parse reads each value with the inherited getAudioFile,
 * getOptionalString or getOptionalIntValue, stores it with the matching setter, and logs it as
 * read back through the getter. The getters and setters do no checks, so a value a caller sets
 * later replaces the parsed one unchanged.
 */
package com.garvovia.echovoicemail.configuration.profiles;

import com.garvovia.echovoicemail.configuration.SettingsDefault;
import com.garvovia.echovoicemail.configuration.settings.AccountSettings;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Conference profile: prompts, DTMF string and user limit, all read from the first "conference"
 * element.
 */
public class ConferenceProfile extends Profile
{    
    /**
     * Most of these fields are filled by parse from the tag that is the field name in lower case
     * without the prefix. For example, m_okAudioFile comes from "okaudiofile". Until parse reaches
     * a field it holds null.
     */
    private String m_idIncorrectAudioFile;
    private String m_okAudioFile;
    private String m_dtmf;
    private String m_errorAudioFile;
    private String m_notActiveAudioFile;  
    /**
     * There are six slots, indexes 0 to 5. The indexed getter and setter throw
     * ArrayIndexOutOfBoundsException outside that range.
     */
    private String[] m_participantAudio = new String[6];
    private String m_newParticipantAudio;
    private String m_newParticipantAudioMore;
    private String m_moreParticipantsAudio;
    private String m_participantsAudioMore;
    private String m_enterIdAudioFile;
    private String m_welcomeAudioFile;
    private String m_conferenceStartedAudioFile;
    private String m_tryAgainAudioFile;
    private String m_welcome;
    private String m_conferenceFullAudioFile;
    /**
     * Holds 0 until parse sets it from "maxusers".
     */
    private int m_maxUsers;
     
    public String getNewParticipantAudioMore()
    {
        return m_newParticipantAudioMore;
    }

    public void setNewParticipantAudioMore(String participantAudioMore)
    {
        m_newParticipantAudioMore = participantAudioMore;
    }

    public String getIdIncorrectAudioFile()
    {
        return m_idIncorrectAudioFile;
    }
    
    public void setIdIncorrectAudioFile(String idIncorrectAudioFile)
    {
        m_idIncorrectAudioFile = idIncorrectAudioFile;
    }
    
    public String getOkAudioFile()
    {
        return m_okAudioFile;
    }
    
    public void setOkAudioFile(String okAudioFile)
    {
        m_okAudioFile = okAudioFile;
    }

    /**
     * Returned as read from the "dtmf" tag. This class does not check which characters it
     * contains.
     */
    public String getDtmf()
    {
        return m_dtmf;
    }
    
    public void setDtmf(String dtmf)
    {
        m_dtmf = dtmf;
    }

    public String getErrorAudioFile()
    {
        return m_errorAudioFile;
    }

    public void setErrorAudioFile(String errorAudioFile)
    {
        m_errorAudioFile = errorAudioFile;
    }

    public String getNotActiveAudioFile()
    {
        return m_notActiveAudioFile;
    }

    public void setNotActiveAudioFile(String notActiveAudioFile)
    {
        m_notActiveAudioFile = notActiveAudioFile;
    }

    /**
     * number must be 0 to 5. This is a different value from the no-argument overload.
     */
    public String getNewParticipantAudio(int number)
    {
        return m_participantAudio[number];
    }

    /**
     * A null audio value is stored as given. Only the index is constrained.
     */
    public void setNewParticipantAudio(int number, String audio)
    {
        m_participantAudio[number] = audio;
    }
    
    public String getNewParticipantAudio()
    {
        return m_newParticipantAudio;
    }

    public void setNewParticipantAudio(String newParticipantAudio)
    {
        m_newParticipantAudio = newParticipantAudio;
    }
    
    public String getMoreParticipantsAudio()
    {
        return m_moreParticipantsAudio;
    }
    
    public void setMoreParticipantsAudio(String moreParticipantsAudio)
    {
        m_moreParticipantsAudio = moreParticipantsAudio;
    }

    public String getParticipantsAudioMore()
    {
        return m_participantsAudioMore;
    }
    
    public void setParticipantsAudioMore(String participantsAudioMore)
    {
        m_participantsAudioMore = participantsAudioMore;
    }

    public String getEnterIdAudioFile()
    {
        return m_enterIdAudioFile;
    }
    
    public void setEnterIdAudioFile(String enterIdAudioFile)
    {
        m_enterIdAudioFile = enterIdAudioFile;
    }
   
    public String getWelcomeAudioFile()
    {
        return m_welcomeAudioFile;
    }
    
    public void setWelcomeAudioFile(String welcomeAudioFile)
    {
        m_welcomeAudioFile = welcomeAudioFile;
    }
    
    public String getConferenceStartedAudioFile()
    {
        return m_conferenceStartedAudioFile;
    }
    
    public void setConferenceStartedAudioFile(String conferenceStartedAudioFile)
    {
        m_conferenceStartedAudioFile = conferenceStartedAudioFile;
    }

    public String getTryAgainAudioFile()
    {
        return m_tryAgainAudioFile;
    }

    public void setTryAgainAudioFile(String tryAgainAudioFile)
    {
        m_tryAgainAudioFile = tryAgainAudioFile;
    }
    
    public String getWelcome()
    {
        return m_welcome;
    }
    
    public void setWelcome(String welcome)
    {
        m_welcome = welcome;
    }

    public String getConferenceFullAudioFile()
    {
        return m_conferenceFullAudioFile;
    }
    
    public void setConferenceFullAudioFile(String conferenceFullAudioFile)
    {
        m_conferenceFullAudioFile = conferenceFullAudioFile;
    }
    
    public int getMaxUsers()
    {
        return m_maxUsers;
    }
    
    /**
     * Any int is accepted, including zero or negative values. No range check is made here.
     */
    public void setMaxUsers(int maxUsers)
    {
        m_maxUsers = maxUsers;
    }
          
    /**
     * Both parses always run. The &= operator evaluates its right side even when the shared parse
     * has already set m_isValid to false.
     */
    public ConferenceProfile(AccountSettings parentSettings, Element profileElement)
    {
        // m_participantAudio's initializer runs after this call returns and before the parse
        // below. So the six-slot array exists when parse writes into it, even though the Profile
        // constructor has already run.
        super(parentSettings, profileElement);
    
        // &= keeps a failure from the shared profile values.
        m_isValid &= parse(profileElement); 
    }
    
    private boolean parse(Element profileElement)
    {
        boolean isValid = true;
                
        // The leading newline sets this heading apart from the shared-value lines that Profile
        // logged just before it.
        m_log.doExtendedLog(String.format("\n# Conference profile"));
        
        // Any exception from a read below skips every later read and lands in the catch block.
        try
        {
            // Find conference tag
            Element conferenceElement = null;
            // This searches all descendants in document order, so a nested "conference" tag also
            // matches. Only the first one is used.
            NodeList conferenceNodes = profileElement.getElementsByTagName("conference");
            
            // The length check guarantees item(0) exists. Tag matching here is case-sensitive, so
            // "Conference" would not match.
            if(conferenceNodes != null && conferenceNodes.getLength() > 0)
            {   
                // The cast cannot fail, because getElementsByTagName returns only elements.
                conferenceElement = (Element)conferenceNodes.item(0);
            }
            else
            {
                // A missing tag is only logged. conferenceElement stays null and is still passed
                // to every reader below, and the profile is not marked invalid here.
                m_log.doErrorLog(String.format("Conference tag is missing in configuration"));    
            }
            
            // Reads happen in this order. If, say, "okaudiofile" throws, m_idIncorrectAudioFile
            // keeps its parsed value, while m_okAudioFile and every field after it stay null and
            // m_maxUsers stays 0.
            setIdIncorrectAudioFile(getAudioFile("idincorrectaudiofile", SettingsDefault.Profile.Conference.ID_INCORRECT_AUDIO_FILE, conferenceElement));
            // The value is logged through the getter, so the log shows what was actually stored
            // rather than the raw tag text.
            doValueLog(String.format("Id incorrect audio file: %s", getIdIncorrectAudioFile()));
                                
            setOkAudioFile(getAudioFile("okaudiofile", SettingsDefault.Profile.Conference.OK_AUDIO_FILE, conferenceElement));
            doValueLog(String.format("Ok audio file: %s", getOkAudioFile()));
                        
            setErrorAudioFile(getAudioFile("erroraudiofile", SettingsDefault.Profile.Conference.ERROR_AUDIO_FILE, conferenceElement));
            doValueLog(String.format("Error audio file: %s", getErrorAudioFile()));

            setNotActiveAudioFile(getAudioFile("notactiveaudiofile", SettingsDefault.Profile.Conference.NOT_ACTIVE_AUDIO_FILE, conferenceElement));
            doValueLog(String.format("Not active audio file: %s", getNotActiveAudioFile()));
          
            // Slot N reads tag "participantsaudioN" and defaults to
            // "audio/participantsaudio_N.wav"; slots 1 to 5 follow the same pattern.
            setNewParticipantAudio(0, getAudioFile("participantsaudio0", SettingsDefault.Profile.Conference.PARTICIPANTS_AUDIO_0, conferenceElement));
            // The indexed getter reads back the slot just written. A slot index outside 0 to 5
            // would throw before anything is logged.
            doValueLog(String.format("New participant audio %d: %s", 0, getNewParticipantAudio(0)));
            
            setNewParticipantAudio(1, getAudioFile("participantsaudio1", SettingsDefault.Profile.Conference.PARTICIPANTS_AUDIO_1, conferenceElement));
            doValueLog(String.format("New participant audio %d: %s", 1, getNewParticipantAudio(1)));
            
            setNewParticipantAudio(2, getAudioFile("participantsaudio2", SettingsDefault.Profile.Conference.PARTICIPANTS_AUDIO_2, conferenceElement));
            doValueLog(String.format("New participant audio %d: %s", 2, getNewParticipantAudio(2)));
            
            setNewParticipantAudio(3, getAudioFile("participantsaudio3", SettingsDefault.Profile.Conference.PARTICIPANTS_AUDIO_3, conferenceElement));
            doValueLog(String.format("New participant audio %d: %s", 3, getNewParticipantAudio(3)));
            
            setNewParticipantAudio(4, getAudioFile("participantsaudio4", SettingsDefault.Profile.Conference.PARTICIPANTS_AUDIO_4, conferenceElement));
            doValueLog(String.format("New participant audio %d: %s", 4, getNewParticipantAudio(4)));
            
            setNewParticipantAudio(5, getAudioFile("participantsaudio5", SettingsDefault.Profile.Conference.PARTICIPANTS_AUDIO_5, conferenceElement));
            doValueLog(String.format("New participant audio %d: %s", 5, getNewParticipantAudio(5)));
            
            // The no-argument setter writes m_newParticipantAudio. That field is separate from the
            // six indexed slots above and has its own tag, "newparticipantaudio".
            setNewParticipantAudio(getAudioFile("newparticipantaudio", SettingsDefault.Profile.Conference.NEW_PARTICIPANT_AUDIO, conferenceElement));
            doValueLog(String.format("New participant audio: %s", getNewParticipantAudio()));
                                    
            setParticipantsAudioMore(getAudioFile("participantsaudiomore", SettingsDefault.Profile.Conference.PARTICIPANTS_AUDIO_MORE, conferenceElement));
            doValueLog(String.format("Participants audio more: %s", getParticipantsAudioMore()));
            
            // This uses the same tag and default as the line above, so after parsing both fields
            // hold the same value.
            setNewParticipantAudioMore(getAudioFile("participantsaudiomore", SettingsDefault.Profile.Conference.PARTICIPANTS_AUDIO_MORE, conferenceElement));
            doValueLog(String.format("New participants audio more: %s", getNewParticipantAudioMore()));
            
            setEnterIdAudioFile(getAudioFile("enteridaudiofile", SettingsDefault.Profile.Conference.ENTER_ID_AUDIO_FILE, conferenceElement));
            doValueLog(String.format("Enter id: %s", getEnterIdAudioFile()));
             
            setWelcomeAudioFile(getAudioFile("welcomeaudiofile", SettingsDefault.Profile.Conference.WELCOME_AUDIO_FILE, conferenceElement));
            doValueLog(String.format("Welcome audio: %s", getWelcomeAudioFile()));
            
            setConferenceFullAudioFile(getAudioFile("conferencefullaudiofile", SettingsDefault.Profile.Conference.CONFERENCE_FULL_AUDIO_FILE, conferenceElement));
            doValueLog(String.format("Conference full audio: %s", getConferenceFullAudioFile()));
            
            setTryAgainAudioFile(getAudioFile("tryagainaudiofile", SettingsDefault.Profile.Conference.TRY_AGAIN_AUDIO_FILE, conferenceElement));
            doValueLog(String.format("Try again audio file: %s", getTryAgainAudioFile()));
            
            setConferenceStartedAudioFile(getAudioFile("conferencestartedaudiofile", SettingsDefault.Profile.Conference.CONFERENCE_STARTED_AUDIO_FILE, conferenceElement));
            doValueLog(String.format("Conference started audio: %s", getConferenceStartedAudioFile()));
            
            // The default DTMF string is "#" when the tag is absent.
            setDtmf(getOptionalString("dtmf", SettingsDefault.Profile.Conference.DMTF, conferenceElement));
            doValueLog(String.format("Dtmf: %s", getDtmf()));
            
            // The default is 25 users when the tag is absent.
            setMaxUsers(getOptionalIntValue("maxusers", SettingsDefault.Profile.Conference.MAX_USERS, conferenceElement));
            // %d matches the int from getMaxUsers. A non-int argument would throw
            // IllegalFormatConversionException and make the profile invalid.
            doValueLog(String.format("Max users: %d", getMaxUsers()));
        }
        catch(Exception e)
        {
            // Values set before the exception are kept, but the profile is reported invalid.
            m_log.doErrorLog(String.format("Unable to parse conference profile: %s", e.getMessage())); 
            // This false is ANDed into m_isValid by the constructor. So one failed read marks the
            // whole profile invalid, whatever the shared values gave.
            isValid = false;
        }
        
        // The result is true whenever every read finished without throwing, even if the conference
        // tag was missing and every value came from a default.
        return isValid;
    }
}

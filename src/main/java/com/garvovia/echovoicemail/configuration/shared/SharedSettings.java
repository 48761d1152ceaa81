package com.garvovia.echovoicemail.configuration.shared;

import com.garvovia.echovoicemail.configuration.SettingsBase;

import org.w3c.dom.Element;

/**
 * Class that incorporates the settings common for all services.
 */
public abstract class SharedSettings extends SettingsBase implements ISharedSettings {
    /**
     * Holds the directory where the call recordings are saved.
     */
    protected String m_recordDirectory;

    /**
     * Holds that flag that enables saving the call recordings.
     */
    protected boolean m_keepRecordedData;

    /**
     * Holds the path to the file that will be played as an audio greeting.
     */
    protected String m_playAudioFile;

    /**
     * Holds the path to the audio that will be played at the end of the call.
     */
    protected String m_playByeAudioFile;

    /**
     * Gets the path to the file that will be played as an audio greeting.
     * @return Path to the audio file
     */
    @Override
    public String getPlayAudioFile() {
        return m_playAudioFile;
    }

    /**
     * Sets the path to the file that will be played as an audio greeting.
     * @param playAudioFile Path to the audio file
     */
    public void setPlayAudioFile(String playAudioFile) {
        m_playAudioFile = playAudioFile;
    }

    /**
     * Gets the path to the audio that will be played at the end of the call.
     * @return  Path to the audio file
     */
    @Override
    public String getPlayByeAudioFile() {
        return m_playByeAudioFile;
    }

    /**
     * Sets the path to the audio that will be played at the end of the call.
     * @param playByeAudioFile  Path to the audio file
     */
    public void setPlayByeAudioFile(String playByeAudioFile) {
        m_playByeAudioFile = playByeAudioFile;
    }

    /**
     * Gets the path to the directory where call recordings will be stored, if the option is enabled.
     * @return Path to the record directory
     */
    @Override
    public String getRecordDirectory() {
        return m_recordDirectory;
    }

    /**
     * Sets the path to the directory where call recordings will be stored, if the option is enabled.
     * @param recordDirectory  Path to the record directory
     */
    public void setRecordDirectory(String recordDirectory) {
        this.m_recordDirectory = recordDirectory;
    }

    /**
     * Flag that enabled saving the call recording as wav.
     * @return True: save the call as wav, False: do not save
     */
    @Override
    public boolean getKeepRecordedData() {
        return m_keepRecordedData;
    }

    /**
     * Flag that enabled saving the call recording as wav.
     * @param keepRecordedData  {@code True}: save the call as wav, {@code False}: do not save
     */
    public void setKeepRecordedData(boolean keepRecordedData) {
        m_keepRecordedData = keepRecordedData;
    }

    /**
     * Parses the shared values from the configuration file.
     * @param defaultSharedValues   Wrapper class that provides the default values if the ones in the configuration file
     *                              cannot be found. It implements the shared values interface.
     * @param element  XML node that has the values to be parsed.
     * @return  {@code True}: parsing of the values was successful, {@code False}: otherwise.
     */
    protected boolean parseSharedValues(ISharedSettings defaultSharedValues, Element element) {
        // Each value is read in turn, and the first exception stops the rest. Setters already run
        // keep their new values, and later fields keep their previous ones.
        boolean isValid = true;

        try {
            // The value from defaultSharedValues is used when the element does not provide this
            // option, so every default must be set before parsing.
            setKeepRecordedData(getOptionalBooleanValue("keeprecorddata", defaultSharedValues.getKeepRecordedData(), element));
            doValueLog(String.format("Keep record data: %s:", getKeepRecordedData()));

            setRecordDirectory(getOptionalPath("recorddirectory", defaultSharedValues.getRecordDirectory(), element));
            doValueLog(String.format("Record directory: %s:", getRecordDirectory()));

            // The greeting and bye files both go through getAudioFile, while the record directory
            // goes through getOptionalPath, so each kind of value is resolved by its own rule.
            setPlayAudioFile(getAudioFile("playaudiofile", defaultSharedValues.getPlayAudioFile(), element));
            doValueLog(String.format("Play audio file: %s:", getPlayAudioFile()));

            setPlayByeAudioFile(getAudioFile("playbyeaudiofile", defaultSharedValues.getPlayByeAudioFile(), element));
            doValueLog(String.format("Play bye audio file: %s:", getPlayByeAudioFile()));
        }
        catch (Exception e) {
            // Only the exception message is logged, without the stack trace. The caller learns of
            // the failure only through the false return value.
            m_log.doErrorLog(String.format("Unable to parse shared values: %s", e.getMessage()));
            isValid = false;
        }

        return isValid;
    }
}

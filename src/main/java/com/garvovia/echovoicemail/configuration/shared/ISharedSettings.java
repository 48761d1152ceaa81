package com.garvovia.echovoicemail.configuration.shared;

/**
 * Interface for the common interface for all services!
 */
public interface ISharedSettings {
    /**
     * Gets the path to the file that will be played as an audio greeting.
     * @return Path to the audio file
     */
    String getPlayAudioFile();

    /**
     * Gets the path to the audio that will be played at the end of the call.
     * @return  Path to the audio file
     */
    String getPlayByeAudioFile();

    /**
     * Gets the path to the directory where call recordings will be stored, if the option is enabled.
     * @return Path to the record directory
     */
    String getRecordDirectory();

    /**
     * Flag that enabled saving the call recording as wav.
     * @return True: save the call as wav, False: do not save
     */
    boolean getKeepRecordedData();
}

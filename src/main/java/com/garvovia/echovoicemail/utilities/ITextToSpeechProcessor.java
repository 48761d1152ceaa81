package com.garvovia.echovoicemail.utilities;

import com.garvovia.media.Treatment;

import java.io.IOException;

/**
 * Turns sentences into cached wave files. generateSentence may return before the file exists, and
 * completion is reported through the listener.
 */
public interface ITextToSpeechProcessor{

    /**
     * Checks, whether the given sentence exists in the cache directory
     * @param sentence sentence which is tested for existence
     * @return true if cached version of file exists, false otherwise
     */
    boolean sentenceExists(String sentence);

    /**
     * Call speech generator to generate wave from the sentence, update the file
     * @param sentence sentence to be converted to speech
     * @param treatment treatment file that should be used for pre-recorded sentence file
     * @param callback listener notified once the sentence has been generated
     * @throws IOException if the time stamp of an existing file cannot be updated
     */
    void generateSentence(String sentence, Treatment treatment, ITtsProcessorStateListener callback) throws IOException;

    /**
     * Generates filename based on the actual sentence
     * @param sentence actual sentence
     * @return genereated file name
     */
    String generateFileName(String sentence);

    /**
     * Executes any stop methods if it is necessary
     */
    void stop();

}

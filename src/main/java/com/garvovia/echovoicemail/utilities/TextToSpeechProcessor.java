/*
 * Produces speech audio for a sentence by calling ApiSyncCaller.callTts on a pool thread. The
 * audio is written to the treatment's file, and then the listener is notified. Cache names are the
 * MD5 hex of the sentence minus its configured prefix, stored as .wav files in the text-to-speech
 * directory. Sentences passed in must begin with the TTS prefix from Settings, because that many
 * characters are cut off without checking.
 */
package com.garvovia.echovoicemail.utilities;

import com.garvovia.echovoicemail.configuration.Settings;
import com.garvovia.media.Treatment;
import com.garvovia.shared.api.ApiSyncCaller;
import com.garvovia.shared.logs.LoggerHelper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextToSpeechProcessor implements ITextToSpeechProcessor {
    private LoggerHelper m_log;
    private String m_textToSpeechDirectory;
    private ExecutorService m_executorService;

    public TextToSpeechProcessor(String textToSpeechDirectory, LoggerHelper log) {
        m_log = log;
        m_textToSpeechDirectory = textToSpeechDirectory;
        // A cached pool starts a thread per concurrent request and reuses idle ones. stop shuts it
        // down: queued tasks still finish, and later execute calls are rejected.
        m_executorService = Executors.newCachedThreadPool();
    }

    class MyRunnable implements Runnable{

        private LoggerHelper m_log;
        private String m_sentence;
        private Treatment m_treatment;
        private ITtsProcessorStateListener m_callback;

        @Override
        public void run() {
            try {
                String path = m_treatment.getFile();

                // The order matters: the audio is written, then its stamp is refreshed, then the
                // listener is told. Any failure is logged, and the listener is not called.
                ApiSyncCaller.getInstance().callTts(m_sentence,path);
                FileUtilities.updateTimeStamp(path);
                m_callback.sentenceGenerated(m_treatment);
            } catch (Exception e) {
                m_log.doErrorLog(String.format("Unable to generate TTS, %s", e.getMessage()));
            }
        }

        public MyRunnable(String sentence, Treatment treatment, ITtsProcessorStateListener callback, LoggerHelper log) {
            m_log = log;
            m_treatment = treatment;
            m_callback = callback;
            m_sentence = sentence;
        }
    };

    @Override
    public boolean sentenceExists(String sentence) {
        File file = new File(generateFileName(sentence));
        return  file.exists();
    }

    @Override
    public void generateSentence(String sentence, Treatment treatment, ITtsProcessorStateListener callback) throws IOException {

        String path = treatment.getFile();
        //cut prefix
        sentence = sentence.substring(Settings.getInstance().getTtsPrefix().length(), sentence.length());

        File file = new File(path);

        // An existing file is only re-stamped. No task runs, and the callback is not invoked.
        if (!file.exists()) {
            m_executorService.execute(new MyRunnable(sentence, treatment, callback, m_log));
        } else {
            FileUtilities.updateTimeStamp(path);
        }
    }

    @Override
    public String generateFileName(String sentence)
    {
        // With a prefix of length 4, the first four characters are dropped before hashing. If
        // hashing fails, null is returned.
        sentence = sentence.substring(Settings.getInstance().getTtsPrefix().length(), sentence.length());
        String fileName = null;
        try {
            fileName = FileUtilities.getMD5Hash(sentence);
            fileName = FileUtilities.getAbsolutePath(m_textToSpeechDirectory, fileName + ".wav", false);
        } catch (IOException e) {
            m_log.doErrorLog(String.format("Unable to get MD5 hash for sentence %s, because %s", sentence, e.getMessage()));
        }

        return fileName;
    }

    @Override
    public void stop() {
        m_executorService.shutdown();
    }
}

package com.garvovia.echovoicemail.utilities;

import com.garvovia.echovoicemail.configuration.Settings;
import com.garvovia.echovoicemail.configuration.profiles.VoicemailProfile;
import com.garvovia.echovoicemail.mail.Emailer;
import com.garvovia.echovoicemail.mail.EmailerFactory;
import com.garvovia.shared.logs.LoggerHelper;
import com.sun.voip.DotWavAudioSource;
import com.sun.voip.WavRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.MessagingException;

/**
 * processes wav files, converts to mp3 and uses emailer 
 *
 */
public class WavFileProcessor {

    /**
     * This is the canonical 44-byte header: a 12-byte RIFF header, a 24-byte fmt chunk and an
     * 8-byte data chunk header. The offsets used in cropFile (4, 22, 24, 34, 40) assume this exact
     * layout.
     */
    private final static int WAV_HEADER_LENGTH = 44;

    private VoicemailProfile m_profile;

    private String m_toAddress;

    private String m_fromAddress;

    private String m_wavFileName;

    private Date m_date;

    private float m_recordingLength;

    private String m_outputFile;

    private ArrayList<String> m_recipients;

    private boolean m_keepRecordedData;
    
    private Mp3Codec m_codec;

    /**
     * Initializes the parameters
     * 
     * @param profile
     * @param recipients
     * @param fromAddress
     * @param fileName
     * @param date
     * @param recordingLength
     */
    public WavFileProcessor(VoicemailProfile profile, ArrayList<String> recipients,
                    String fromAddress, String fileName, Date date, float recordingLength) {

        m_profile = profile;
        m_fromAddress = fromAddress;
        m_wavFileName = fileName;
        m_date = date;
        m_recipients = recipients;
        m_recordingLength = recordingLength;
        // Replaces the text after the last dot, so "msg.wav" becomes "msg.mp3". A name with no dot
        // makes substring throw StringIndexOutOfBoundsException.
        m_outputFile = fileName.substring(0, fileName.lastIndexOf(".")) + ".mp3";
        m_keepRecordedData = m_profile.getParentSettings().getKeepRecordedData();
    }

    /**
     * Handles recorded wav file. It calls methods to convert, send email and
     * delete old file(s)
     * 
     * @param log
     *            logger for the recipients whose mail failed
     * @throws IOException
     * @throws MessagingException
     *             when the mail to one or more recipients failed
     */
    public void processFile(LoggerHelper log) throws IOException, MessagingException {
        // The returned name is relative to the record directory. It is joined with that directory
        // below.
        String outputFile = Mp3Codec.encodeWavFile(m_wavFileName, Settings.getInstance().getLameDestination(), m_profile.getRecordDirectory());

        // The WAV file is deleted right after encoding, before any mail is sent, so it is gone
        // even if mailing fails.
        FileUtilities.deleteFile(m_profile.getRecordDirectory() + File.separator + m_wavFileName);

        Emailer emailer = EmailerFactory.getEmailer(m_profile.getSendMailSettings().getServer());
        MessagingException mailFailure = null;
        if (emailer != null && m_recipients != null) {
            for (int i = 0; i < m_recipients.size(); i++) {
                try {
                    emailer.sendEmail(m_profile.getSendMailSettings(), m_recipients.get(i), m_fromAddress, m_date,
                                    m_profile.getRecordDirectory() + File.separator + outputFile,
                                    m_recordingLength);
                }
                catch (Exception e) {
                    // A failed send is logged and the remaining recipients are still tried. The
                    // failure is thrown once the MP3 has been handled below.
                    log.doErrorLog(String.format("Unable to send a message to: %s", m_recipients.get(i)), e);
                    mailFailure = new MessagingException("Unable to send the voicemail to every recipient", e);
                }
            }
        }

        //if according to profile settings we dont want to keep recorded data
        if (!m_keepRecordedData) {
            // The MP3 is kept only when the account settings ask to keep recorded data.
            FileUtilities.deleteFile(m_profile.getRecordDirectory() + File.separator + outputFile);
        }

        if (mailFailure != null) {
            throw mailFailure;
        }
    }

    /**
     * Krop the ending parts of the audio files. Used for cropping voice detection files, so they dont have much silence recorded. 
     * numOfms is how much from end is croped.
     * 
     * @param path
     * @param numOfms
     * @throws IOException
     */
    public static void cropFile(String path, int numOfms) throws IOException {
        RandomAccessFile in = new RandomAccessFile(path, "rw");

        try {
            byte[] audioFileHeader = new byte[WAV_HEADER_LENGTH];
            int bytesRead = in.read(audioFileHeader, 0, WAV_HEADER_LENGTH);

            // A file shorter than the header is left unchanged.
            if (bytesRead >= WAV_HEADER_LENGTH) {

                int channels = DotWavAudioSource.read2Bytes(audioFileHeader, 22);

                int sampleRate = (int) DotWavAudioSource.read4Bytes(audioFileHeader, 24);

                int bitsPerSample = DotWavAudioSource.read2Bytes(audioFileHeader, 34);

                long dataSize = DotWavAudioSource.read4Bytes(audioFileHeader, 40);

                // Example: 16000 data bytes, mono, 16-bit gives 8000 samples per channel. Bits per
                // sample below 8 cause a division by zero, which the empty catch absorbs.
                int numOfSamples = (int) (dataSize / channels / (bitsPerSample / 8));

                // Example: at 8000 Hz, cropping 500 ms removes 500 × 8 = 4000 samples.
                // sampleRate/1000 is integer division, so 22050 Hz counts as 22 samples per ms.
                int newNumOfSamples = numOfSamples - (numOfms * (sampleRate / 1000));

                long newDataSize = newNumOfSamples * channels * (bitsPerSample / 8);

                // update bytes fields with the new values

                if (newDataSize > 0) {
                    WavRecorder.write4Bytes(audioFileHeader, 40, newDataSize);
                    // The RIFF size excludes its own 8-byte id and size field: 36 header bytes
                    // plus the data. Example: 8000 data bytes give 8036.
                    WavRecorder.write4Bytes(audioFileHeader, 4, newDataSize + 36);

                    // reset the file pointer to zero and write header
                    in.seek(0);
                    // The pointer sits at byte 44 after the read, so it is reset before rewriting
                    // the header. The file is then cut to data plus 44 bytes.
                    in.write(audioFileHeader);

                    // truncate the file to the new length
                    in.setLength(newDataSize + 36 + 8);
                }

            }
        }
        catch (Exception ex) {
        }
        finally {
            // The file is closed on every path, including failures that the empty catch absorbs.
            in.close();
        }
    }
}

/*
 * Converts a recorded WAV voicemail to MP3, emails it to each recipient, and can trim audio off
 * the end of a WAV file. The constructor stores the profile, recipients and message details, and
 * processFile then encodes the WAV in the profile's record directory, deletes the WAV, and sends
 * one email per recipient through an emailer chosen by the send-mail server. The MP3 is removed
 * afterwards unless the parent settings keep recorded data. cropFile is static and edits a file
 * with a fixed 44-byte header in place.
 */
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

public class WavFileProcessor
{
	/**
	 * The data size field sits at offset 40, the last four bytes of this header.
	 */
	final static private int WAV_HEADER_LENGTH = 44;
	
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
    
    public WavFileProcessor(VoicemailProfile profile, ArrayList<String> recipients, String fromAddress, String fileName, Date date, float recordingLength)
    {
    	m_profile = profile;   
        m_fromAddress = fromAddress;    
        m_wavFileName = fileName;
        m_date = date;
        m_recipients = recipients;
        m_recordingLength = recordingLength;
        // For example, "msg.wav" becomes "msg.mp3"; the name must contain a dot, or substring(0,
        // -1) throws.
        m_outputFile = fileName.substring(0, fileName.lastIndexOf(".")) + ".mp3";        
        m_keepRecordedData = m_profile.getParentSettings().getKeepRecordedData();
    }
    
    public void processFile() throws IOException, MessagingException
    {        
    	processFile(null);
    }
    
    public void processFile(LoggerHelper log) throws IOException, MessagingException
    {
    	// The attachment uses the name the encoder returns. The WAV is deleted as soon as encoding
    	// returns, so a later retry has no source file.
    	String outputFile = Mp3Codec.encodeWavFile(m_wavFileName, Settings.getInstance().getLameDestination(), m_profile.getRecordDirectory());
    	FileUtilities.deleteFile(m_profile.getRecordDirectory() + File.separator + m_wavFileName);
    	    	
    	if (m_recipients != null)
    	{
    		for (int i = 0;i < m_recipients.size();i++)
    		{
    			// A failure for one recipient is logged only when a logger was given, and the loop
    			// goes on, so one bad address does not block the rest.
    			try
    			{
	    			Emailer emailer = EmailerFactory.getEmailer(m_profile.getSendMailSettings().getServer());
	    	        emailer.sendEmail(
	    	        		m_profile.getSendMailSettings(), 
	    	        		m_recipients.get(i),
	    	        		m_fromAddress, 
	    	        		m_date, 
	    	        		m_profile.getRecordDirectory() + File.separator + outputFile,
	    	        		m_recordingLength);
    			}
    			catch(Exception e)
    			{
    				if (log != null) log.doErrorLog(String.format("Unable to send a message to: %s", m_recipients.get(i)));
    				continue;
    			}
    		}
    	}
        
        // This runs only after every send attempt, so the attachment exists for all of them.
        if (!m_keepRecordedData)
        {
        	FileUtilities.deleteFile(m_profile.getRecordDirectory() + File.separator + outputFile);
        }
    }
    
    // Cuts numOfms milliseconds of audio off the end of the WAV file and updates the header sizes.
    public static void cropFile(String path, int numOfms) throws IOException
    {
    	RandomAccessFile in = new RandomAccessFile(path, "rw");
    	try
    	{
    		byte[] audioFileHeader = new byte[WAV_HEADER_LENGTH];
    		
    		int bytesRead = in.read(audioFileHeader, 0, WAV_HEADER_LENGTH);  
    		if (bytesRead < WAV_HEADER_LENGTH)
    		{
    			// Files shorter than a full header are left unchanged.
    			return;
    		}
    			    		
    		int channels = DotWavAudioSource.read2Bytes(audioFileHeader, 22);
    		int sampleRate = (int)DotWavAudioSource.read4Bytes(audioFileHeader, 24);
    		int bitsPerSample = DotWavAudioSource.read2Bytes(audioFileHeader, 34);
    		long dataSize = DotWavAudioSource.read4Bytes(audioFileHeader, 40);
    		
    		// For example, mono 16-bit audio at 8000 Hz with 16000 data bytes holds 8000 samples;
    		// cropping 250 ms removes 250 * 8 = 2000 samples, leaving 12000 bytes. sampleRate/1000
    		// is integer division, so 22050 Hz counts as 22 samples per ms.
    		int numOfSamles =  (int)(dataSize / channels  / (bitsPerSample / 8));
    		int newNumOfSamples = numOfSamles - (numOfms * (sampleRate/1000));
    		
    		long newDataSize =  newNumOfSamples * channels  * (bitsPerSample / 8);
    		
    		// When the crop would remove all the audio or more, the file is left as it was.
    		if (newDataSize > 0)
    		{
    			
    			WavRecorder.write4Bytes(audioFileHeader, 40, newDataSize);
	    		// The RIFF size excludes the first 8 bytes, so it is the data size plus 36.
	    		// setLength then cuts the file to 44 + newDataSize bytes.
	    		WavRecorder.write4Bytes(audioFileHeader, 4, ((newDataSize) + 36));
	   			in.seek(0);
	   			in.write(audioFileHeader);
	   			in.setLength((newDataSize) + 36 + 8);
    		}
    	}
    	catch(Exception ex)
    	{
    	}
    	finally
    	{
    		in.close();
    	}
    }
}

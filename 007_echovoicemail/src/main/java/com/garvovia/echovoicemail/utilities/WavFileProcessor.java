/*
 * Turns one recorded WAV into an MP3 with Mp3Codec and mails it using the emailer picked from the
 * profile's mail settings. The constructor fixes every name and setting, and processFile then
 * encodes, deletes the WAV, sends the mail and, unless recordings are kept, deletes the MP3.
 * Deletion and mailing use paths under the profile's record directory.
 */
package com.garvovia.echovoicemail.utilities;

import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.Profile;
import com.garvovia.echovoicemail.mail.EmailerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.mail.MessagingException;

public class WavFileProcessor {

	private Profile profile;
	
	private String toAddress;
	private String fromAddress;
	private String wavFileName;
	private Date date;
	private String outputFile;
	private boolean keepRecordedData;
	private Mp3Codec codec;
	
	public WavFileProcessor(Configuration configuration, Profile profile, String toAddress, String fromAddress, String fileName, Date date) {
		this.profile = profile;
		this.toAddress = toAddress;
		this.fromAddress = fromAddress;
		this.wavFileName = fileName;
		this.date = date;
		// Swaps the text after the last dot for "mp3", so "msg01.wav" becomes "msg01.mp3"; a name
		// with no dot makes substring throw.
		this.outputFile = fileName.substring(0, fileName.lastIndexOf(".")) + ".mp3";
		// Read once here, so later account changes do not affect this instance.
		this.keepRecordedData = configuration.getAccount().isKeepRecordData();
		this.codec = new Mp3Codec(configuration, profile);
	}
	
	public void processFile() throws IOException, MessagingException {
		int code = codec.encode(wavFileName, outputFile);
		System.out.println("mp3 compression ended with code " + code);
		// A non-zero code means no MP3 was made, so the WAV is kept and the failure reported.
		if(code != 0) {
			throw new IOException("mp3 compression failed with code " + code);
		}
		// The WAV is deleted before the email is sent.
		deleteFile(profile.getRecordDirectory() + "/" + wavFileName);
		// If sending throws, the MP3 stays on disk while the WAV is already gone.
		EmailerFactory.getEmailer(profile.getMailSettings()).sendEmail(toAddress, fromAddress, date, profile.getRecordDirectory() + "/"+ outputFile);
		System.out.println("email successfully sent");
		if(!keepRecordedData) {
			deleteFile(profile.getRecordDirectory() + "/" + outputFile);
		}
	}
	
    /**
     * A path that does not exist is skipped.
     */
    public static void deleteFile(String path) {
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
    }

}

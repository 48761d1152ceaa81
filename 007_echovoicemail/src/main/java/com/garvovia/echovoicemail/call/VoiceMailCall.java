package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.CallTimeListener;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.Profile;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.sun.voip.TreatmentManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;

import javax.sdp.SdpException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;

/**
 * Voicemail call. It plays silence and then the announcement, records until the time limit, and
 * plays an optional bye file.
 */
public class VoiceMailCall extends Call {

	private final String NAME_PREFIX = "tmp_voicemail_";

	private static int counter = 0;

	/** Default audio file, used if the configured file cannot be played */
	private String defaultAudioFile;

	public VoiceMailCall(Profile profile, SipLayer sipLayer, MessageUtilities messageUtils, ServerTransaction st,
			Request request, String localIP, String username, CallTimeListener listener) throws SipException, SdpException {

		super(profile, sipLayer, messageUtils, st, request, localIP, username, listener);
		fileName = null;
		// Without an announcement, e.g. for a call with no profile, there is nothing to expand.
		if (audioFile == null)
			return;

		// if the wav file does not exist, rename an mp3 file of the same name to it
		audioFile = expandVariables(audioFile);
		File wavFile = new File(audioFile);
		if (!wavFile.exists()) {
			// Every ".wav" in the path is replaced, e.g. "greet.wav" looks for "greet.mp3".
			File mp3File = new File(audioFile.replace(".wav", ".mp3"));
			if (mp3File.exists()) {
				mp3File.renameTo(wavFile);
			}
		}
	}

	public void setDefaultAudioFile(String defaultAudioFile) {
		this.defaultAudioFile = defaultAudioFile;
	}

	/**
	 * Substitutes the call variables into the given text, provided the addresses are single path name
	 * elements; otherwise the text is returned as it is.
	 */
	private String expandVariables(String text) {
		if (isSingleName(to) && isSingleName(from)) {
			return Configuration.replaceVariablesInText(text, to, from, new Date());
		}
		return text;
	}

	private static boolean isSingleName(String value) {
		return value == null
				|| (!value.equals("..") && value.indexOf('/') < 0 && value.indexOf('\\') < 0 && value.indexOf(';') < 0);
	}

	public void start() throws IOException {

		log.debug("call started");
		mediaManager.playTreatment(SILENCE, 0, this);
		mediaManager.start();
	}

	public void timerFired() throws IOException {

		log.debug("timerFired() has been called");

		mediaManager.stopRecording();
		// Without a bye file, or when it cannot be played, the call ends now. Otherwise it ends
		// when the bye treatment completes.
		if (byeAudioFile != null) {
			try {
				byeAudioFile = expandVariables(byeAudioFile);
				mediaManager.playTreatment(byeAudioFile, 0, this);
			} catch (IOException e) {
				log.error("Cannot play treatment " + byeAudioFile, e);
				callTimeListener.processCallTimeExceeded(key);
			}
		} else {
			callTimeListener.processCallTimeExceeded(key);
		}

	}

	public void treatmentDoneNotification(TreatmentManager treatmentManager) {

		String treatment = treatmentManager.getSourceId();
		log.debug("treatmentDoneNotification with source id " + treatment);

		if (treatment.equalsIgnoreCase(SILENCE)) {
			// determine whether the file exists, if not play the default
			try {
				mediaManager.playTreatment(audioFile, 0, this);
			} catch (IOException e) {
				log.error("specified file does not exist, using the default " + defaultAudioFile);
				try {
					mediaManager.playTreatment(defaultAudioFile, 0, this);
					// Set so the next completion notification matches the default file's name.
					audioFile = defaultAudioFile;
				} catch (IOException e1) {
					log.error("Cannot play treatment using", e);
					callTimeListener.processCallTimeExceeded(key);
				}
			}

		} else if (treatment.equalsIgnoreCase(audioFile)) {
			// announcement finished, start recording
			int maxCallTime = profile.getMaxCallTime();
			// maxCallTime is in seconds. 0 ends the call at once, -1 records without a limit, and
			// a positive value schedules the timeout. Other negative values also record without a
			// timer.
			if (maxCallTime == 0) {
				// end iff max call time is zero
				callTimeListener.processCallTimeExceeded(key);

			} else {

				if (maxCallTime != -1) {
					// -1 means unlimited recording time, any number
					// greater than 0 specifies limited recording

					if (maxCallTime > 0 && callTimer == null) {
						// schedule the timer iff maxCallTime is positive
						// i.e. if callTimer was not schedule yet
						log.debug("scheduling the timer");
						// The callTimer check keeps a second announcement completion from
						// scheduling another timer.
						callTimer = new Timer();
						callTimer.schedule(new CallTimeTimerTask(), profile.getMaxCallTime() * 1000);
					}

				}

				counter++;

				String zeros;
				// Pads to three digits: 7 gives tmp_voicemail_007.wav, and 1000 gives
				// tmp_voicemail_1000.wav.
				if (counter < 10) {
					zeros = "00";
				} else if (counter < 100) {
					zeros = "0";
				} else {
					zeros = "";
				}

				fileName = NAME_PREFIX + zeros + counter + ".wav";

				try {
					mediaManager.startRecording(recordDirectory + "/" + fileName, "wav");
				} catch (IOException e) {
					log.error("Cannot start recording, specified path does not exist", e);
					fileName = null;
					callTimeListener.processCallTimeExceeded(key);
				}
			}
		} else if (treatment.equalsIgnoreCase(byeAudioFile)) {
			callTimeListener.processCallTimeExceeded(key);
		}
	}

}

/*
 * Runs an echo test as a chain of treatments driven by completion callbacks. Silence plays first,
 * then the profile's prompt, and when that ends recording starts to an .au file, with a timer that
 * stops it unless repeat mode is on. When the timer fires, recording stops and the optional middle
 * prompt plays, then the recording, then the optional goodbye, and the call ends. Each stage is
 * found by comparing the finished treatment with the stored fields, so these must be set before
 * their callbacks arrive.
 */
package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.call.base.Call;
import com.garvovia.echovoicemail.configuration.SettingsDefault;
import com.garvovia.echovoicemail.configuration.profiles.EchoProfile;
import com.garvovia.echovoicemail.core.ICallEndListener;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.echovoicemail.utilities.ITextToSpeechProcessor;
import com.garvovia.media.Treatment;
import com.garvovia.shared.logs.ServiceTypes;
import com.garvovia.shared.protocol.sip.MessageUtilities;
import com.sun.voip.TreatmentManager;

import java.io.File;
import java.io.IOException;
import java.util.Timer;

import javax.sdp.SdpException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;

public class EchoCall extends Call {

	private String m_recordedFile;
	/**
	 * These treatment fields identify which stage just finished in treatmentDoneNotification.
	 */
	private Treatment m_audioFileTreatment;
	private Treatment m_middleAudioFileTreatment;
	private Treatment m_recordedFileTreatment;
	private Treatment m_byeAudioFileTreatment;
	private EchoProfile m_echoProfile;

	public EchoCall(EchoProfile profile, SipLayer sipLayer, MessageUtilities messUtil, ServerTransaction st, Request request, String localIP, String to, ICallEndListener callEndListener,
			ITextToSpeechProcessor textToSpeechProcessor, String lameDir) throws SipException, SdpException {
		
		super(profile, sipLayer, messUtil, st, request, localIP, to, callEndListener, textToSpeechProcessor, lameDir, ServiceTypes.echo, false);
		// Stays null until recording actually begins.
		m_fileName = null;
		m_echoProfile = profile;
	}

	/**
	 * Runs only when the recording timer fires, so not in repeat mode.
	 */
	@Override
	public void timerFired() throws IOException {
		m_log.doDebugLog("Echo timer has been fired");

		m_mediaManager.stopRecording();
		
		if (m_echoProfile.getPlayMiddleAudioFile() != null) {
			m_log.doDebugLog("There is a treatment before playing recorded file");
			m_middleAudioFileTreatment = playTreatment(m_echoProfile.getPlayMiddleAudioFile());
		} else {
			m_log.doDebugLog("Playing recorded file");
			playRecordedFile();
		}
	}

	@Override
	public void start() throws IOException {
		m_log.doSummaryLog("EchoCall started");
		
		m_silenceTreatment = new Treatment(SettingsDefault.Call.SILENCE, System.currentTimeMillis(), 0);		
		m_mediaManager.playTreatment(m_silenceTreatment, this);	
		
		// start mediaManager
		m_mediaManager.start();		
	}

	@Override
	public void treatmentDoneNotification(TreatmentManager treatmentManager) {
		super.treatmentDoneNotification(treatmentManager);
		
		Treatment treatment = treatmentManager.getTreatment();

		m_log.doDebugLog(String.format("Playing treatment %s stopped", treatment));

		// The silence treatment exists only to start the chain: the prompt is queued when it ends.
		if (treatment.equals(m_silenceTreatment)) {		
			m_audioFileTreatment = playTreatment(m_audioFile);
		}
		else if (treatment.equals(m_audioFileTreatment)) {
			m_log.doDebugLog("Scheduling the timer");

			// In repeat mode no timer is set, and the media manager records in "repeat" rather
			// than "au" mode.
			if (!m_echoProfile.getRepeat()) {
				m_callTimer = new Timer();
				m_callTimer.schedule(new CallTimeTimerTask(), SettingsDefault.Call.Echo.DEFAULT_RECORDING_TIME);
			}

			try {
				m_fileName = String.format("%s.au", computeTempFileName());
				// This avoids a doubled separator, so both "/rec" and "/rec/" give
				// "/rec/<name>.au".
				String sep = m_recordDirectory.endsWith(File.separator) ? "" : File.separator;
				m_recordedFile = String.format("%s%s%s", m_recordDirectory, sep, m_fileName);

				m_mediaManager.startRecording(m_recordedFile, !m_echoProfile.getRepeat() ? "au" : "repeat");
			} catch (IOException e) {
				// something is wrong with file path => cancel the timer
				m_log.doErrorLog("Cannot start recording, specified path does not exist", e);
				// The timer is cancelled so it cannot fire on a call that is already ending.
				if (m_callTimer != null)
					m_callTimer.cancel();

				m_fileName = null;
				m_recordedFile = null;
				m_callEndListener.endCall(m_key);
			}

		}
		else if (treatment.equals(m_middleAudioFileTreatment)) {
			try {
				playRecordedFile();
			} catch (IOException e) {
				m_log.doErrorLog("Cannot play treatment", e);
				m_callEndListener.endCall(m_key);
			}
		}
		else if (treatment.equals(m_recordedFileTreatment)) {
			if (m_playByeAudioFile != null) {
				m_byeAudioFileTreatment = playTreatment(m_playByeAudioFile);
			} else {
				m_callEndListener.endCall(m_key);
			}
		} else if (treatment.equals(m_byeAudioFileTreatment)) {
			m_callEndListener.endCall(m_key);
		} else if (treatment.getFile().equalsIgnoreCase(SettingsDefault.Call.ERROR_TREATMENT)) {
			/* Error treatment .. end call */
			m_log.doSummaryLog("End of error treatment, ending the call");
			m_callEndListener.endCall(m_key);
		}
	}

	private void playRecordedFile() throws IOException {
		m_recordedFileTreatment = playTreatment(m_recordedFile);
	}

}

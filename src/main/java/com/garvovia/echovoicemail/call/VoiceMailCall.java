/*
 * Runs a voicemail call. Silence plays, then the profile prompt or a fallback, then recording to a
 * .wav file in the record directory. The call ends at once, runs until a max-time timer fires, or
 * runs with no limit, depending on the profile's max call time. The recipient list starts with the
 * called party, and finish stops recording before it reads the recorded duration.
 */
package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.call.base.Call;
import com.garvovia.echovoicemail.configuration.SettingsDefault;
import com.garvovia.echovoicemail.configuration.profiles.VoicemailProfile;
import com.garvovia.echovoicemail.core.ICallEndListener;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.echovoicemail.utilities.ITextToSpeechProcessor;
import com.garvovia.media.Treatment;
import com.garvovia.shared.logs.ServiceTypes;
import com.garvovia.shared.protocol.sip.MessageUtilities;
import com.sun.voip.TreatmentManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;

import javax.sdp.SdpException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;

public class VoiceMailCall extends Call {

	/**
	 * This fallback is used only when the profile has no audio file, and it must be set before the
	 * silence ends.
	 */
	private String m_defaultAudioFile;
	private ArrayList<String> m_recipients;
	private float m_totalRecordTime;
	private Treatment m_audioFileTreatment;
	private Treatment m_byeAudioFileTreatment;
	private VoicemailProfile m_voicemailProfile;

	public VoiceMailCall(VoicemailProfile profile, SipLayer sipLayer, MessageUtilities messUtil, ServerTransaction st, Request request, 
			String localIP, String to, ICallEndListener callEndListener, String lameDir, ITextToSpeechProcessor textToSpeechProcessor, String[] recipients) throws SipException, SdpException {

		super(profile, sipLayer, messUtil, st, request, localIP, to, callEndListener, textToSpeechProcessor, lameDir, ServiceTypes.voicemail, false);
		m_fileName = null;
		m_voicemailProfile = profile;	
		m_recipients = prepareRecipients(recipients);	
	}

	public void setDefaultAudioFile(String defaultAudioFile) {
		m_defaultAudioFile = defaultAudioFile;
	}
	
	public float getTotalRecordTime() {
		return m_totalRecordTime;
	}
	
	public ArrayList<String> getRecipients() {
		return m_recipients;
	}

	/**
	 * The called party always comes first. An extra recipient is skipped only when it is a
	 * substring of the primary, so "alice" is dropped when the primary is "sip:alice@host".
	 * Duplicates among the extras are kept.
	 */
	private ArrayList<String> prepareRecipients(String[] recipientsValues) {
		ArrayList<String> recipients = new ArrayList<String>();
		String primaryRecipient = getTo();
		recipients.add(primaryRecipient);
		
		if (recipientsValues != null) {			
			for (int i = 0; i < recipientsValues.length; i++) {
				CharSequence recipient = recipientsValues[i];							
				if (!primaryRecipient.contains(recipient))
					recipients.add(recipient.toString());
			}
		}
		
		return recipients;
	}
	
	@Override
	public void start() throws IOException {
		m_log.doSummaryLog("VoiceMailCall started");
		
		m_silenceTreatment = new Treatment(SettingsDefault.Call.SILENCE, System.currentTimeMillis(), 0);
		
		m_mediaManager.playTreatment(m_silenceTreatment, this);
		m_mediaManager.start();
	}

	/**
	 * When max time is reached, recording stops and the goodbye prompt plays, or the call ends if
	 * none is set.
	 */
	@Override
	public void timerFired() throws IOException {
		m_log.doSummaryLog("timerFired() has been called");
		
		m_mediaManager.stopRecording();
		
		if (m_playByeAudioFile != null)
			m_byeAudioFileTreatment = playTreatment(m_playByeAudioFile);
		else
			m_callEndListener.endCall(m_key);
		
	}

	@Override
	public void treatmentDoneNotification(TreatmentManager treatmentManager) {
		super.treatmentDoneNotification(treatmentManager);
		
		Treatment treatment = treatmentManager.getTreatment();
		m_log.doSummaryLog("treatmentDoneNotification for treatment " + treatment);

		// play main treatment, or the default one when the profile has none
		if (treatment.equals(m_silenceTreatment)) {
			m_audioFileTreatment = playTreatment(m_audioFile != null ? m_audioFile : m_defaultAudioFile);
		}
		// start recording
		else if (treatment.equals(m_audioFileTreatment)) {			
			// 0 ends the call right after the prompt, a positive value is in seconds (for example,
			// 30 becomes 30000 ms), and -1 or other negative values set no timer.
			int callLength = m_voicemailProfile.getMaxCallTime();
			if (callLength == 0) {
				m_callEndListener.endCall(m_key); //call was played, end immediately
			}
			else {
				// Checking for a null timer keeps a second notification from scheduling another
				// one.
				if (callLength != -1 && callLength > 0 && m_callTimer == null) {
					m_log.doSummaryLog("scheduling the timer");
					m_callTimer = new Timer();
					m_callTimer.schedule(new CallTimeTimerTask(), m_voicemailProfile.getMaxCallTime() * 1000);
				}

				try {
					// The separator is always added, unlike in the echo call.
					m_fileName = computeTempFileName() + ".wav";
					m_mediaManager.startRecording(m_recordDirectory + File.separator + m_fileName, "wav");
				} catch (IOException e) {
					// something is wrong with file path
					m_log.doErrorLog("Cannot start recording, specified path does not exist", e);
					m_fileName = null;
					m_callEndListener.endCall(m_key);
				}
			}
		}
		// end the call
		else if (treatment.equals(m_byeAudioFileTreatment)) {
			m_callEndListener.endCall(m_key);
		}
	}
	
	/**
	 * Recording must stop before the total time is read, so that the figure covers the whole
	 * message.
	 */
	@Override
	public void finish() {		
		m_mediaManager.stopRecording();
		m_totalRecordTime = m_mediaManager.getTotalRecordTime();		
		super.finish();		
	}

}

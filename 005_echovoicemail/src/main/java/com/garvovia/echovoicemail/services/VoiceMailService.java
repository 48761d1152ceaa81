/*
 * Handles SIP calls for voicemail accounts. An INVITE selects a voicemail profile, reads an
 * optional recipients header, builds a VoiceMailCall and hands it to initCall. A BYE from the far
 * end, or a locally requested endCall(key), ends the call and then runs finishCall. finishCall
 * passes the recording to WavFileProcessor, which encodes it, emails it and cleans up files. Calls
 * are found in the inherited m_callList by a key computed from the request. Removal from that list
 * happens in a finally block, so an entry is dropped even when ending, encoding or mailing fails.
 */
package com.garvovia.echovoicemail.services;

import com.garvovia.echovoicemail.call.VoiceMailCall;
import com.garvovia.echovoicemail.call.base.Call;
import com.garvovia.echovoicemail.call.processing.CallStatus;
import com.garvovia.echovoicemail.configuration.ProfileManager;
import com.garvovia.echovoicemail.configuration.Settings;
import com.garvovia.echovoicemail.configuration.profiles.VoicemailProfile;
import com.garvovia.echovoicemail.configuration.settings.AccountSettings;
import com.garvovia.echovoicemail.configuration.settings.VoicemailSettings;
import com.garvovia.echovoicemail.services.base.SipMessageProcessorImpl;
import com.garvovia.echovoicemail.utilities.WavFileProcessor;
import com.garvovia.shared.logs.ServiceTypes;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaVoicemailRecipients;

import java.io.IOException;
import java.util.TooManyListenersException;

import javax.mail.MessagingException;
import javax.sdp.SdpException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.Header;
import javax.sip.message.Request;

public class VoiceMailService extends SipMessageProcessorImpl {

    /**
     * The same object as the account settings, cast once in the constructor; settings of another
     * subtype make construction fail with ClassCastException.
     */
    private VoicemailSettings m_voicemailSettings;

    /**
     * 
     * @param uniqueId
     * @param configuration
     * @param localIp
     * @throws TooManyListenersException
     * @throws SipException
     */
    public VoiceMailService(int uniqueId, AccountSettings configuration, String localIp)
                    throws TooManyListenersException, SipException {

        // ServiceTypes.voicemail tags the base class with the kind of service.
        super(uniqueId, configuration, localIp, ServiceTypes.voicemail);
        m_voicemailSettings = (VoicemailSettings) configuration;
    }

    /**
     * processInvite - Implementation of abstract method from SipMessageProcessorImpl
     * 
     * @param evt
     *            - The request event received from the SIP stack.
     */
    /*
     * (non-Javadoc)
     * @see com.garvovia.echovoicemail.services.base.SipMessageProcessorImpl#processInvite(javax.sip.RequestEvent,
     * javax.sip.ServerTransaction)
     */
    @Override
    public void processInvite(RequestEvent evt, ServerTransaction serverTransaction) {
        Request request = evt.getRequest();
        m_log.doSummaryLog("received an INVITE\r\n" + request);

        // A re-INVITE on an existing dialog is ignored, so no second call object is created.
        if (isReInvite(serverTransaction, request)) {
            m_log.doSummaryLog("It is a reinvite, skipping processing");
            return;
        }

        VoicemailProfile profile = (VoicemailProfile) ProfileManager.getProfile(request,
                        m_voicemailSettings.getProfiles(), m_log);
        // A missing profile is only logged; the call is still created with a null profile and no
        // default audio file.
        if (profile == null) {
            m_log.doSummaryLog("There is no profile that can satisfy request");
        }

        try {
            String username = m_voicemailSettings.getUsername();

            // The header is parsed from its full string form; recipients stays null when the
            // header is absent or invalid.
            Header recipientsHeader = request.getHeader("X-GarvoVia-VoicemailRecipients");
            String[] recipients = null;
            if (recipientsHeader != null) {
                m_log.doSummaryLog("X-GarvoVia-Recipients header detected in the INVITE");
                XGarvoViaVoicemailRecipients recipientsHeaderObj = new XGarvoViaVoicemailRecipients(
                                recipientsHeader.toString());
                if (recipientsHeaderObj.isValid()) {
                    recipients = recipientsHeaderObj.getListOfRecipients();
                }
            }

            Call call = new VoiceMailCall(profile, m_sipLayer, m_messageUtils, serverTransaction, request,
                            m_localIpAddress, username, this, Settings.getInstance().getLameDestination(),
                            m_ttsProcessor, recipients);

            if (profile != null) {
                ((VoiceMailCall) call).setDefaultAudioFile(profile.getPlayAudioFile());
            }

            // initCall comes from the base class and takes over the call from here.
            initCall(profile, call);
        }
        catch (SipException e) {
            m_log.doErrorLog("Error while creating server transaction for INVITE request", e);
        }
        catch (SdpException e) {
            m_log.doErrorLog("Error while parsing the SDP body", e);
        }
    }

    /**
     * processBye - Overrides superclass method.
     */
    /*
     * (non-Javadoc)
     * @see com.garvovia.echovoicemail.services.base.SipMessageProcessorImpl#processBye(javax.sip.RequestEvent,
     * javax.sip.ServerTransaction)
     */
    @Override
    public void processBye(RequestEvent evt, ServerTransaction st) {
        Request request = evt.getRequest();
        m_log.doSummaryLog("BYE received");

        // The key is computed from the BYE the same way as for the INVITE that created the call,
        // which lets the lookup find it.
        String key = Call.computeKey(request);
        Call call = m_callList.get(key);
        if (call == null) {
            m_log.doSummaryLog("No call found for BYE request with key " + key);
            return;
        }
        // The call is marked BYE_RECEIVED before endCall(st, request) runs.
        call.setState(CallStatus.BYE_RECEIVED);
        try {
            call.endCall(st, request);
        }
        catch (Exception e) {
            m_log.doErrorLog("Error while processing BYE request", e);
            // The finally block still runs after this return, so finishCall happens whether ending
            // succeeded or not.
            return;
        }
        finally {
            finishCall(call);
        }
    }

    /**
     * Called to send BYE request.
     */
    /*
     * (non-Javadoc)
     * @see com.garvovia.echovoicemail.services.base.ISipMessageProcessor#endCall(java.lang.String)
     */
    @Override
    public void endCall(String key) {
        // The key is expected to name a call currently in m_callList.
        Call call = m_callList.get(key);
        try {
            call.endCall();
        }
        catch (Exception e) {
            m_log.doErrorLog("Error while sending BYE request", e);
            return;
        }
        finally {
            finishCall(call);
        }
    }

    /**
     * finishCall - Called to remove the call after it is finished up and mail with attachment
     * 
     * @param call
     */
    private void finishCall(Call call) {
        try {
            // finish() runs first; the recorded file path is read only afterwards.
            call.finish();

            String inputFile = call.getRecordedFile();
            // With no recording, nothing is encoded or mailed; the call is only removed.
            if (inputFile != null) {
                m_log.doSummaryLog("input file name " + inputFile);
                VoicemailProfile profile = (VoicemailProfile) call.getProfile();
                // The casts hold because processInvite only ever creates VoiceMailCall objects.
                VoiceMailCall voicemailCall = (VoiceMailCall) call;

                WavFileProcessor fileProc = new WavFileProcessor(profile, voicemailCall.getRecipients(),
                                voicemailCall.getFrom(), inputFile, voicemailCall.getStartTime(),
                                voicemailCall.getTotalRecordTime());
                // Encodes the WAV to MP3, deletes the WAV, mails each recipient, and deletes the
                // MP3 unless the profile keeps recorded data; it throws MessagingException if any
                // send failed.
                fileProc.processFile(m_log);

                m_log.doSummaryLog("file successfuly processed");
            }
        }
        catch (IOException e) {
            m_log.doErrorLog("Error while processing recorded file", e);
            return;
        }
        catch (MessagingException e) {
            m_log.doErrorLog("Error while sending the email", e);
            return;
        }
        finally {
            //finally remove call from list, when mail with attachment was send ot it failed
            removeCallFromList(call);
        }
    }
}

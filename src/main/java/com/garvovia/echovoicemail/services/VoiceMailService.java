/*
 * Runs the voicemail side of a SIP account on top of the shared SIP message processor. An INVITE
 * becomes a VoiceMailCall built from the matched profile and an optional recipients header, and
 * the base class's initCall either stores it in the shared m_callList or declines it. A remote BYE
 * and a local endCall both look the call up by its computed key, end it, and then go through
 * finishCall. finishCall hands any recording to WavFileProcessor and, in its finally block,
 * removes the call from m_callList.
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

public class VoiceMailService  extends SipMessageProcessorImpl {
    /// <summary>
    /// Voicemail settings
    /// </summary>
    private VoicemailSettings m_voicemailSettings;

    /**
     * General constructor
     * @param configuration settings
     * @param localIp local IP
     * @throws TooManyListenersException
     * @throws SipException
     */
    public VoiceMailService(int uniqueId,AccountSettings configuration, String localIp)
            throws TooManyListenersException, SipException {
        super(uniqueId,configuration, localIp,ServiceTypes.voicemail);

        // The cast throws ClassCastException unless the account settings passed in are actually
        // VoicemailSettings.
        m_voicemailSettings = (VoicemailSettings)configuration;
    }

    /**
     * INVITE processing
     * @param evt interface containing all required variables
     */
    @Override
    public void processInvite(RequestEvent evt, ServerTransaction serverTransaction)  {
        Request request = evt.getRequest();
        m_log.doSummaryLog("received an INVITE\r\n" + request);

        // isReInvite is true only when a call with this key is already stored and its
        // processReInvite succeeds, so a known dialog never gets a second call object.
        if (isReInvite(serverTransaction,request)) {
            m_log.doSummaryLog("It is a reinvite, skipping processing");
            return;
        }

        VoicemailProfile profile = (VoicemailProfile) ProfileManager.getProfile(request,m_voicemailSettings.getProfiles(),m_log);
        // A null profile does not return early; the call is still built so that initCall can
        // decline it.
        if (profile == null) {
            m_log.doSummaryLog("There is no profile that can satisfy request");
        }
        try {
            String username=m_voicemailSettings.getUsername();
            Header headerRecipients=request.getHeader("X-GarvoVia-VoicemailRecipients");
            String [] recipients=null;

            if(headerRecipients!=null) {
                m_log.doSummaryLog("X-GarvoVia-Recipients header detected in the INVITE");
                XGarvoViaVoicemailRecipients recipientsHeaderObj = new XGarvoViaVoicemailRecipients(headerRecipients.toString());
                // Recipients stay null when the header is absent or fails validation.
                if(recipientsHeaderObj.isValid()) {
                    recipients=recipientsHeaderObj.getListOfRecipients();
                }
            }

            // Construction can throw SdpException while parsing the offer; in that case no call is
            // stored or declined here.
            Call call=new VoiceMailCall(profile, m_sipLayer,m_messageUtils, serverTransaction, request, m_localIpAddress, username,this, Settings.getInstance().getLameDestination(),m_ttsProcessor,recipients);
            if (profile != null) {
                ((VoiceMailCall)call).setDefaultAudioFile(profile.getPlayAudioFile());
            }
            // With a profile, initCall initializes the call and stores it under call.getKey();
            // without one it only calls declineCall.
            initCall(profile,call);
        } catch (SipException e) {
            m_log.doErrorLog("Error while creating server transaction for INVITE request",e);
        } catch (SdpException e) {
            m_log.doErrorLog("Error while parsing the SDP body",e);
        }
    }

    @Override
    public  void processBye(RequestEvent evt, ServerTransaction st){
        Request request = evt.getRequest();
        m_log.doSummaryLog("BYE received");
        String key= Call.computeKey(request);
        Call call=  m_callList.get(key);
        if (call == null) {
            m_log.doSummaryLog("No call found for BYE request with key " + key);
            return;
        }
        // The state is marked before ending, so endCall can tell the hangup came from the far
        // side.
        call.setState(CallStatus.BYE_RECEIVED);

        try {
            call.endCall(st,request);
        }
        catch(Exception e) {
            m_log.doErrorLog("Error while processing BYE request",e);
        }
        finally {
            // Because this is in finally, the call is processed and removed even when endCall
            // throws.
            finishCall(call);
        }

    }

    /**
     * Ends a call from this side by its key; an unknown key is only logged.
     */
    @Override
    public void endCall(String key){
        Call call=m_callList.get(key);
        if (call == null) {
            m_log.doSummaryLog("No call found with key " + key);
            return;
        }
        try {
            call.endCall();
        }
        catch(Exception e){
            m_log.doErrorLog("Error while sending BYE request",e);
        }
        finally {
            finishCall(call);
        }
    }

    private void finishCall(Call call){
        try {
            call.finish();

            String inputFile = call.getRecordedFile();

            // A null file means nothing was recorded, so only the finish and removal steps run.
            if(inputFile!=null) {
                m_log.doSummaryLog("input file name " + inputFile);
                // These casts hold because every call stored by this service was created as a
                // VoiceMailCall in processInvite, and only calls with a non-null profile get
                // stored.
                VoicemailProfile profile = (VoicemailProfile) call.getProfile();
                VoiceMailCall voicemailCall = (VoiceMailCall)call;

                // The sender, start time and total record time come from the call, and the
                // recipients may be null when the INVITE carried no valid header.
                WavFileProcessor fileProc = new WavFileProcessor(profile, voicemailCall.getRecipients(), voicemailCall.getFrom(), inputFile,voicemailCall.getStartTime(),voicemailCall.getTotalRecordTime());
                fileProc.processFile(m_log);
                m_log.doSummaryLog("file successfuly processed");
            }
        }
        catch(IOException ioe){
            // Failures are only logged and not rethrown, and the finally block still drops the
            // call from the list.
            m_log.doErrorLog("Error while processing recorded file",ioe);
        }
        catch(MessagingException me){
            m_log.doErrorLog("Error while sending the email",me);
        }
        finally {
            //Now destroy the call
            removeCallFromList(call);
        }
    }


}

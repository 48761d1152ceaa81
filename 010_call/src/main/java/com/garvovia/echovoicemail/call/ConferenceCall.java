/*
 * Answers an incoming SIP INVITE for a conference, plays voice prompts, works out which conference
 * the caller wants and, once the caller is admitted, hands the call over by sending a SIP INFO
 * with action "merge". The expected order is the constructor, then initialize (sends the 200 OK),
 * then start (plays silence, starts media, listens for DTMF). After that,
 * treatmentDoneNotification and dtmfDetected drive the flow. Each prompt is kept in a Treatment
 * field when it starts, and the finished prompt is matched against those fields to choose the next
 * step. One Timer runs both the 60-second inactivity task and the 30-second waiting beep.
 * Video-only calls never use the media manager and send the INFO straight from initialize.
 */
package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.call.base.Call;
import com.garvovia.echovoicemail.call.dtmf.DtmfProcessor;
import com.garvovia.echovoicemail.conference.ConferenceManager;
import com.garvovia.echovoicemail.conference.ConferenceRoom;
import com.garvovia.echovoicemail.conference.ConferenceRoomFactory;
import com.garvovia.echovoicemail.conference.xml.ConferenceEvent;
import com.garvovia.echovoicemail.configuration.profiles.ConferenceProfile;
import com.garvovia.echovoicemail.core.ICallEndListener;
import com.garvovia.echovoicemail.protocol.sip.IDialogMessageProcessor;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.echovoicemail.utilities.ITextToSpeechProcessor;
import com.garvovia.media.DtmfType;
import com.garvovia.media.Treatment;
import com.garvovia.shared.logs.ServiceTypes;
import com.garvovia.shared.protocol.sip.MessageUtilities;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaConference;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaMessage;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaParticipant;
import com.sun.voip.DtmfListener;
import com.sun.voip.TreatmentManager;

import java.io.IOException;
import java.text.ParseException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sdp.SdpException;
import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Conference call class
 */
public class ConferenceCall extends Call implements DtmfListener, IDialogMessageProcessor
{
    /**
     * Picks which prompt sequence plays for correct and incorrect IDs. WebPhone is set only
     * through setWebPhoneCall. start sets DtmfAccess when no ID came with the call, and
     * DirectAccess when the source is still Unknown. An Unknown source reaches the default
     * branches, which only log an error.
     */
    public enum CallSource
    {
        WebPhone,
        DirectAccess,
        DtmfAccess,
        Unknown
    }

    /**
     * Conference's identification
     */
    private int   m_conferenceId = -1;
    /**
     * Computed from the local ID and sent in every X-GarvoVia-Conference header this call builds.
     */
    private String m_hash;
    /**
     * Passed to initBackgroundCall on the conference room and used as the input for m_hash.
     */
    private String m_localId;

    /**
     * Counts unknown conference IDs; the fifth one ends ID entry.
     */
    private int m_incorrectIdAttempts = 0;
    /**
     * Set on the fifth unknown ID; after that dtmfDetected ignores every key.
     */
    private boolean m_maxIdAttemptsReached;
    /**
     * When true, the media manager is never initialized, started or stopped, and the answer SDP is
     * only the fixed video template.
     */
    private boolean m_videoOnly;

    /**
     * Participant's ID
     */
    private String m_participantId;

    /**
     * Conference call setting tag from XML
     */
    private ConferenceProfile m_conferenceTag;

    /**
     * Error treatment
     */
    private Treatment m_errorTreatment;

    /**
     * Incorrect ID audio treatment
     */
    private Treatment m_idIncorrectTreatment;

    /**
     * Correct ID audio treatment
     */
    private Treatment m_okTreatment;

    /**
     * The conference has been started treatment
     */
    private Treatment m_conferenceStartedTreatment;

    /**
     * NotActive state treatment
     */
    private Treatment m_notActiveTreatment;

    /**
     * Participant audio treatment
     */
    private Treatment m_participantTreatment;

    /**
     * Welcome audio treatment
     */
    private Treatment m_welcomeTreatment;

    /**
     * Enter ID audio treatment
     */
    private Treatment m_enterIdTreatment;

    /**
     * Bye audio treatment
     */
    private Treatment m_byeAudioFileTreatment;

    /**
     * Try again treatment
     */
    private Treatment m_tryAgainTreatment;

    /**
     * Conference is full treatment
     */
    private Treatment m_fullTreatment;

    /**
     * Correct id has been already entered by the user
     */
    private boolean m_correctIdAlreadyEntered;

    /**
     * DTMF management
     */
    private DtmfProcessor m_dtmfProcessor;

    /**
     * Conference call time out task timer
     */
    private Call.CallTimeTimerTask m_callTimerTask;

    /**
     * Waiting beep timer task
     */
    private WaitingTimerTask m_waitingTimerTask;

    /**
     * The source from where the call is originally made
     */
    private CallSource m_callSource;

    public static HeaderFactory m_headerFactory;

    /**
     * A conferenceId of -1 means the INVITE carried no conference ID, so start will ask for one by
     * DTMF. The call source starts as Unknown so that start can resolve it, unless setWebPhoneCall
     * is called before start.
     */
    public ConferenceCall(ConferenceProfile conferenceTag, SipLayer sipLayer,
            MessageUtilities messageUtilities, ServerTransaction serverTransaction, Request invite,
            String localIP, String username, String localID,  int conferenceId, String participantId,
            ICallEndListener listener, ITextToSpeechProcessor ttsProcessor, String lameDestination, boolean videoOnly) throws SipException, SdpException
    {
        super(conferenceTag, sipLayer, messageUtilities, serverTransaction, invite, localIP, username, listener, ttsProcessor, lameDestination, ServiceTypes.conference, videoOnly);
        m_localId = localID;
        m_hash = this.computeHash(m_localId);
        m_conferenceId = conferenceId;
        m_participantId = participantId;
        m_conferenceTag = conferenceTag;
        m_videoOnly = videoOnly;

        m_callSource = CallSource.Unknown;
    }

    /**
     * Swaps only one direction attribute: the sendonly check runs first, so an SDP holding both
     * kinds has only its sendonly lines changed. For example "a=sendonly" becomes "a=recvonly".
     * replace changes every occurrence of the matched attribute.
     */
    private String swapRcvSendInSdp(String video_sdp)
    {
        String SDP_SENDONLY = "a=sendonly";
        String SDP_RECVONLY = "a=recvonly";

        if(video_sdp.indexOf(SDP_SENDONLY) != -1)
        {
            video_sdp = video_sdp.replace(SDP_SENDONLY, SDP_RECVONLY);
        } else if(video_sdp.indexOf(SDP_RECVONLY) != -1) {
            video_sdp = video_sdp.replace(SDP_RECVONLY, SDP_SENDONLY);
        }
        return video_sdp;
    }

    /**
     * Returns the payload number from the last matching rtpmap line, because each find overwrites
     * the result, or "" when none matches. For example "a=rtpmap:0 PCMU/8000" with protocol "PCMU"
     * gives "0".
     */
    private String getPayload(String remoteSdp, String protocol)
    {
        String payload = "";

        Pattern pattern = Pattern.compile("a=rtpmap:(\\d+) "+protocol);
        Matcher matcher = pattern.matcher(remoteSdp);
        while(matcher.find()){
            payload = matcher.group(1);
        }
        return payload;
    }

    /**
     * Builds a fixed VP8 video SDP, payload 100 on port 12002, and appends one direction line:
     * recvonly when recvOnly is true, otherwise sendonly.
     */
    private String getVideoSdp(boolean recvOnly){
        String sdp = "v=0\n"+
                "o=- 2000 1000 IN IP4 192.168.0.2\n"+
                "s=session\n"+
                "c=IN IP4 192.168.0.2\n"+
                "t=0 0\n"+
                "a=msid-semantic: WMS wDugqvblakxOoq0e6P2O5ONPwCZOejx1bLe2\n"+
                "m=video 12002 RTP/AVP 100\n" +
                "a=rtpmap:100 VP8/90000\n" +
                "a=rtcp-fb:100 ccm fir\n" +
                "a=rtcp-fb:100 nack\n" +
                "a=rtcp-fb:100 nack pli\n" +
                "a=rtcp-fb:100 goog-remb\n" +
                "a=setup:actpass\n" +
                "a=mid:video\n" +
                "a=extmap:2 urn:ietf:params:rtp-hdrext:toffset\n" +
                "a=extmap:3 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time\n";

        sdp += recvOnly?"a=recvonly\n":"a=sendonly\n";
        return sdp;
    }

    @Override
    public void initialize() throws IOException, ParseException, SipException, InvalidArgumentException
    {
        // The || short-circuits, so for video-only calls initializeMediaManager is not called and
        // the block is always entered.
        boolean mediaManagerInitialized = m_videoOnly || initializeMediaManager();
        if (mediaManagerInitialized)
        {
            try
            {
                // The raw INVITE body is decoded with the platform default charset.
                String remoteSdp = new String(m_invite.getRawContent());
                if (!m_videoOnly){
                    m_mediaManager.setRemoteSdpData(remoteSdp);
                    m_sentSdp = m_mediaManager.generateSdp(true);

                    // The > 0 test needs a newline before "m=video", so a video line at offset 0
                    // is not detected. The audio answer is trimmed and the video template is
                    // appended after it.
                    int videoPos = remoteSdp.indexOf("\nm=video ");
                    if (videoPos > 0){
                        // The remote SDP is searched as a whole. If it contains "a=recvonly"
                        // anywhere, even in its audio part, the video answer is sendonly;
                        // otherwise it is recvonly.
                        m_sentSdp = m_sentSdp.trim() + getVideoSdp(!remoteSdp.contains("a=recvonly"));
                    }
                }else {
                    m_sentSdp = getVideoSdp(!remoteSdp.contains("a=recvonly"));
                }

                // The overridden create200OK adds the X-GarvoVia-Conference header with action
                // "none".
                Response response = create200OK();

                // The participant ID from the constructor is echoed to the caller in its own
                // header.
                XGarvoViaParticipant participant = new XGarvoViaParticipant();
                participant.setId(m_participantId);
                response.addHeader(participant);

                // Video-only answers carry the INVITE's X-GarvoVia-Reference header back.
                if (m_videoOnly){
                    response.addHeader(m_invite.getHeader("X-GarvoVia-Reference"));
                }

                m_log.doSummaryLog(response.toString());

                sendResponse(m_inviteServerTransaction, response);

                // No prompts play on a video-only call, so the merge INFO is sent right after the
                // answer.
                if(m_videoOnly){
                    createAndSendInfo();
                }
            }
            catch (ParseException pe)
            {
                // SDP parse failures in this block reach the caller as IOException, not
                // ParseException.
                throw new IOException("Cannot parse remote SDP body", pe);
            }

            return;
        }

        // Reached only for audio calls whose media manager could not be initialized.
        throw new IOException("Unable to find suitable port for media manager");
    }

    @Override
    public void start() throws IOException
    {
        m_log.doSummaryLog("Conference call started");
        // Created here and not in the constructor, so dtmfDetected and checkConferenceID rely on
        // start having run first.
        m_dtmfProcessor = new DtmfProcessor("#", m_log);

        // This check runs before the Unknown check, so any call without an ID, even one marked
        // WebPhone, becomes DtmfAccess. A WebPhone call with an ID keeps its source.
        if (m_conferenceId == -1)
            m_callSource = CallSource.DtmfAccess;

        if (m_callSource == CallSource.Unknown)
            m_callSource = CallSource.DirectAccess;

        // first we play silence and after that the audio files
        m_silenceTreatment = new Treatment("comfort_noise.1s.au", System.currentTimeMillis(), 0);

        if (!m_videoOnly) {
            m_mediaManager.playTreatment(m_silenceTreatment, this);
            m_mediaManager.start();
            // Registered after the media manager is started; key presses then reach dtmfDetected.
            m_mediaManager.addDtmfListener(this);
        }
    }

    @Override
    public void treatmentDoneNotification(TreatmentManager treatmentMgr)
    {
        super.treatmentDoneNotification(treatmentMgr);

        // The finished treatment is compared with each stored prompt field in turn, and the first
        // match decides the next step. A treatment that matches none of them is only logged.
        Treatment treatment = treatmentMgr.getTreatment();

        m_log.doSummaryLog(String.format("Treatment %s finished playing", treatment));
        if (treatment.equals(m_silenceTreatment))
        {
            switch (m_callSource)
            {
            case DtmfAccess:
                m_log.doSummaryLog(String.format("DTMF access, welcoming caller and asking for enter ID", treatment));
                 // Welcome and enter-ID play as one semicolon-joined list. It is stored as
                 // m_enterIdTreatment so that its end starts the inactivity timer.
                 m_enterIdTreatment = this.playTreatment( String.format("%s;%s", m_conferenceTag.getWelcomeAudioFile(), m_conferenceTag.getEnterIdAudioFile() ));
                break;
            default:
                m_log.doSummaryLog(String.format("Checking the conference Id %d", m_conferenceId));
                // DirectAccess and WebPhone callers already gave an ID, so it is checked right
                // away with no DTMF entry.
                this.checkConferenceIdAndPlayTreatment(m_conferenceId);
            }
        }
        else if (treatment.equals(m_welcomeTreatment))
        {
            this.checkConferenceIdAndPlayTreatment(m_conferenceId);
        }
        else if (treatment.equals(m_enterIdTreatment)){
            // The 60-second inactivity window starts only when the enter-ID prompt finishes, not
            // when it starts.
            this.scheduleInactivityTimerTask();
        }
        else if (treatment.equals(m_idIncorrectTreatment))
        {
            // Ends any pending inactivity task and replays the enter-ID prompt; its end schedules
            // a new one.
            cancelInactivityTimerTask();
            m_enterIdTreatment = this.playTreatment(m_conferenceTag.getEnterIdAudioFile());
        }
        else if (treatment.equals(m_tryAgainTreatment))
        {
            m_log.doSummaryLog("Ending conference call, because of incorrect input or server is busy");
            // A finished try-again prompt always ends the call, whether it followed a wrong ID,
            // too many attempts, a full conference or a not-started organizer call.
            m_callEndListener.endCall(this.getKey());
        }
        else if (treatment.getFile().equalsIgnoreCase("dtmfpound.au"))
        {
            // The beep file is matched by name because WaitingTimerTask creates a new Treatment
            // for each beep and keeps no reference. Each finished beep schedules the next one 30 s
            // later, so beeps repeat until the waiting task is cancelled.
            this.scheduleWaitingTimerTask();
        }
        else if (treatment.equals(m_notActiveTreatment))
        {
            // The not-active prompt leads into the beep loop, with the first beep 30 s after it
            // ends.
            this.scheduleWaitingTimerTask();
        }
        else if (treatment.equals(m_okTreatment) || treatment.equals(m_conferenceStartedTreatment))
        {
            // After the OK or conference-started prompt, the participant-count prompt plays, and
            // its end joins the call.
            m_participantTreatment = this.playTreatment(getNumberOfParticipantsAudio());
        }
        else if (treatment.equals(m_participantTreatment))
        {
            m_log.doSummaryLog("Call joined to conference");
            // cancelTimer cancels the whole shared Timer, which also drops any pending waiting
            // beep.
            this.cancelTimer();

            try
            {
                // stop MediaManager to allow connecting to conference
                if (!m_videoOnly) {
                    m_mediaManager.stop();
                }
            }
            catch (IOException ioe)
            {
                m_log.doErrorLog("Cannot stop the media manager");
            }
            // Cleared even when stop threw, so the media manager is not touched again after
            // joining.
            m_mediaManager = null;

            try
            {
                m_log.doSummaryLog("Sending info");
                // Asks the registrar to merge this call into the conference now that local media
                // has stopped.
                createAndSendInfo();
            } catch (Exception e)
            {
                m_log.doErrorLog("Cannot send info to " + m_from + ".", e);
                // The media is stopped, so no error prompt can be played: the call ends at once.
                m_callEndListener.endCall(this.getKey());
            }
        }
        else if (treatment.equals(m_errorTreatment))
        {
            m_log.doSummaryLog("Ending conference call due to an Error");
            m_callEndListener.endCall(this.getKey());
        }
        else if (treatment.equals(m_byeAudioFileTreatment))
        {
            m_log.doSummaryLog("Ending conference call because Conference has been closed");
            m_callEndListener.endCall(this.getKey());
        }
    }

    public int getConferenceId()
    {
        return m_conferenceId;
    }

    public void setConferenceId(int conferenceId)
    {
        this.m_conferenceId = conferenceId;
    }

    /**
     * Reads the Call-ID from the dialog, so it needs an established dialog.
     */
    public String getCallId()
    {
        return m_dialog.getCallId().getCallId();
    }

    public String getParticipantId()
    {
        return m_participantId;
    }

    /**
     * After sending, registers this object as the IDialogMessageProcessor for this call's dialog
     * Call-ID, so the empty and ACK handlers below belong to that callback.
     */
    public void createAndSendInfo() throws SipException, ParseException, InvalidArgumentException
    {
        // The INFO goes to the registrar from the profile's parent settings as a separate request,
        // with a fresh Call-ID, a generated CSeq and UDP transport.
        String to = m_profile.getParentSettings().getRegistrar();
        CallIdHeader callId = m_dialog.getCallId();

        Request info = m_messageUtils.createRequest(
                to,
                m_username,
                Request.INFO,
                m_sipLayer.getSipProvider().getNewCallId(),
                MessageUtilities.generateCSeq(),
                m_localIpAddress,
                m_sipLayer.getListeningPort(),
                "UDP");

        XGarvoViaConference garvoVia = createXGarvoViaConferenceHeader();
        garvoVia.setAction("merge");
        // The INFO has its own new Call-ID, so the header's callId field carries this call's
        // dialog Call-ID to link the merge to this call.
        garvoVia.setCallId(callId.getCallId());
        info.setHeader(garvoVia);

        ContactHeader contactHeader = m_messageUtils.createContactHeader(m_username, "udp");
        info.setHeader(contactHeader);

        ClientTransaction ct = m_sipLayer.getSipProvider().getNewClientTransaction(info);
        ct.sendRequest();

        m_log.doSummaryLog("INFO sent");

        m_log.doSummaryLog(info.toString());

        m_log.doSummaryLog("Dialog state:" + m_dialog.getState());

        // adding this class as a dialog message callback
        m_sipLayer.addDialogCallback(getCallId(), this);
    }

    /**
     * Sends a text/plain MESSAGE inside the existing dialog. It uses the conferenceId parameter,
     * not this call's field. Any failure is logged and not thrown.
     */
    public void sendMessage(int conferenceId, String fromParticipantId, String message, boolean isPrivate)
    {
        try
        {
            Request messageRequest = m_dialog.createRequest(Request.MESSAGE);

            ContentTypeHeader contentTypeHeader = m_messageUtils.createContentTypeHeader("text", "plain");
            messageRequest.setContent(message, contentTypeHeader);

            XGarvoViaMessage messageHeader = new XGarvoViaMessage();
            messageHeader.setToId("recipient");
            messageHeader.setFromId(fromParticipantId);
            messageHeader.setIsPrivate(isPrivate);
            messageRequest.addHeader(messageHeader);

            XGarvoViaConference conferenceHeader = new XGarvoViaConference();
            conferenceHeader.setId(conferenceId);
            messageRequest.addHeader(conferenceHeader);

            ClientTransaction ct = m_sipLayer.getSipProvider().getNewClientTransaction(messageRequest);
            m_dialog.sendRequest(ct);
        }
        catch (Exception e)
        {
            m_log.doErrorLog("Unable to send a message", e);
        }
    }

    public void sendAck() throws InvalidArgumentException, SipException
    {
        m_log.doSummaryLog("sending ACK");
        // The ACK uses the dialog's current local sequence number.
        Request ack = m_dialog.createAck(m_dialog.getLocalSeqNumber());
        m_log.doSummaryLog(ack.toString());
        m_dialog.sendAck(ack);
    }

    /**
     * Plays the error prompt. Its end reaches treatmentDoneNotification, which ends the call.
     */
    @Override
    public void timerFired() throws IOException
    {
        m_log.doSummaryLog("Timer fired");
        m_errorTreatment = this.playTreatment(m_conferenceTag.getErrorAudioFile());
    }

    @Override
    public synchronized void dtmfDetected(String keys, DtmfType type)
    {

        // Once a correct ID has been accepted or the attempt limit hit, key presses are ignored.
        if (m_correctIdAlreadyEntered || m_maxIdAttemptsReached)
            return;

        // Restarting the inactivity task on every key makes the 60 s count from the last key, not
        // from the end of the prompt.
        this.cancelInactivityTimerTask();
        this.scheduleInactivityTimerTask();
        m_dtmfProcessor.processDtmf(keys, type);

        String detectedKeys = null;

        // getDetectedKeys returns null until the processor reports a complete entry.
        if ( (detectedKeys = m_dtmfProcessor.getDetectedKeys()) != null)
        {
            // Overwritten even with -1, which then drops the ID from later X-GarvoVia-Conference
            // headers.
            m_conferenceId = m_dtmfProcessor.convertKeysToInteger(detectedKeys);
            if (m_conferenceId != -1)
            {
                m_log.doSummaryLog(String.format("Dialed conference ID is %d", m_conferenceId));
                checkConferenceIdAndPlayTreatment(m_conferenceId);
            }
            else
            {
                // A -1 conversion plays the incorrect-ID prompt and clears the entry, but it does
                // not add to m_incorrectIdAttempts. Only IDs that reach the conference lookup are
                // counted.
                m_idIncorrectTreatment = this.playTreatment(m_conferenceTag.getIdIncorrectAudioFile());
                m_dtmfProcessor.reset();
            }
        }
    }

    /**
     * Before playing, replaces %participants% in the file list, case-insensitively, with the
     * room's current call count when the conference ID is known. For example "n_%Participants%.au"
     * with 3 calls becomes "n_3.au". If reading the count fails, 0 is used.
     */
    @Override
    public Treatment playTreatment(String audioFiles)
    {
        m_log.doSummaryLog(String.format("Currently playing in conference call: %s", audioFiles));
        String treatment = audioFiles;

        // Does a conference lookup on every play. For an ID that is set but unknown, this also
        // resets the DTMF entry.
        if (this.checkConferenceID(m_conferenceId))
        {
            // conference room exists
            String participants = "0";
            try
            {
                participants = Integer.toString(
                        ConferenceRoomFactory.getInstance().getConferenceRoom(m_conferenceId).getNumberOfCalls());
            } catch (Exception e) {
                m_log.doErrorLog("Unable to retrieve number of participants, defaulting to 0", e);
            }
            treatment = audioFiles.replaceAll("(?i)%participants%", participants);
            m_log.doSummaryLog(String.format("There are %s participants in the conference", participants));
        }

        return super.playTreatment(treatment);
    }

    /**
     * Stops the waiting beep loop, sets up the room's background call and plays the OK prompt,
     * whose end leads to the count prompt and the join. A failed background-call setup is only
     * logged, and the OK prompt still plays.
     */
    public void transferCall()
    {
        this.cancelWaitingTimerTask();

        ConferenceRoom cRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(m_conferenceId);
        try {
            cRoom.initBackgroundCall(m_sipLayer, m_messageUtils, m_localIpAddress, m_username, m_localId);
        }
        catch (Exception e)
        {
            m_log.doErrorLog("Could not initialize the background call", e);
        }

        m_okTreatment = this.playTreatment(m_conferenceTag.getOkAudioFile());
    }

    /**
     * Ringing, progress, redirection, client errors, BYE, BYE OK and general errors on the dialog
     * are ignored by this call.
     */
    @Override
    public void processRinging(ResponseEvent evt)
    {
    }

    @Override
    public void processSessionProgress(ResponseEvent evt)
    {
    }

    /**
     * The only dialog response handled: a 200 OK to INVITE gets an ACK, and a failure is logged.
     */
    @Override
    public void processInviteOK(ResponseEvent evt)
    {
        try
        {
            sendAck();
        }
        catch (Exception e)
        {
            m_log.doErrorLog("Could not send the ACK", e);
        }
    }

    @Override
    public void processRedirection(ResponseEvent evt)
    {
    }

    @Override
    public void processClientError(ResponseEvent evt)
    {
    }

    @Override
    public void processBye(RequestEvent evt, ServerTransaction st)
    {
    }

    @Override
    public void processByeOK(ResponseEvent evt)
    {
    }

    @Override
    public void processError(ResponseEvent evt)
    {
    }

    public boolean isWebPhoneCall()
    {
        return m_callSource == CallSource.WebPhone;
    }

    /**
     * Passing false puts the source back to Unknown so that start decides it. The value has effect
     * only if set before start.
     */
    public void setWebPhoneCall(boolean isWebPhoneCall)
    {
        m_callSource = isWebPhoneCall?CallSource.WebPhone:CallSource.Unknown;
    }

    @Override
    protected Response create200OK()
            throws ParseException
    {
        Response response = super.create200OK();
        // setHeader replaces any X-GarvoVia-Conference header the parent response may already
        // carry.
        response.setHeader(createXGarvoViaConferenceHeader());
        return response;
    }

    private XGarvoViaConference createXGarvoViaConferenceHeader()
        throws ParseException
    {
        XGarvoViaConference garvoviaHeader = new XGarvoViaConference();
        garvoviaHeader.setHash(m_hash);
        garvoviaHeader.setAction("none");
        // The ID is left out while it is unknown (-1). createAndSendInfo then changes the action
        // from "none" to "merge".
        if (m_conferenceId != -1)
            garvoviaHeader.setId(m_conferenceId);
        return garvoviaHeader;
    }

    /**
     * Assumes a room exists for the current conference ID.
     */
    private int getNumberOfParticipants()
    {
        return ConferenceRoomFactory.getInstance().getConferenceRoom(m_conferenceId).getNumberOfCalls();
    }

    private String getNumberOfParticipantsAudio()
    {
        Integer numberOfParticipants = getNumberOfParticipants();
        String result;
        // Counts up to 5 pass count minus one as the audio index, so 3 participants select index
        // 2. Larger counts use the single "more" audio.
        if (numberOfParticipants <= 5)
        {
            result = m_conferenceTag.getNewParticipantAudio(numberOfParticipants - 1);
        }
        else
        {
            result = m_conferenceTag.getNewParticipantAudioMore();
        }
        return result;
    }

    /**
     * Used by playTreatment. -1 returns false with no lookup. A null result or an IOException
     * resets the DTMF entry and returns false.
     */
    private boolean checkConferenceID(int confID)
    {
        ConferenceEvent conferenceEvent;
        boolean isCorrect = false;
        if (confID != -1)
        {
            conferenceEvent = null;
            try
            {
                conferenceEvent = ConferenceManager.getInstance().getConference(confID);

                if (conferenceEvent == null)
                {
                    m_dtmfProcessor.reset();
                    isCorrect = false;
                }
                else
                {
                    isCorrect = true;
                }
            }
            catch (IOException e)
            {
                m_log.doSummaryLog(String.format("Conference with id %d does not exist or is currently not available", m_conferenceId));
                m_dtmfProcessor.reset();
            }
        }
        return isCorrect;
    }

    private void checkConferenceIdAndPlayTreatment(int confID)
    {
        ConferenceEvent conferenceEvent;
        // Both pending tasks are cancelled first, so neither an inactivity error nor a beep can
        // interrupt the prompt chosen below.
        this.cancelInactivityTimerTask();
        this.cancelWaitingTimerTask();
        conferenceEvent = null;
        try
        {
            conferenceEvent = ConferenceManager.getInstance().getConference(confID);

            if (conferenceEvent != null)
            {
                this.processCorrectId(conferenceEvent);
                // Set after processCorrectId returns, and from then on dtmfDetected ignores keys,
                // even if joining later failed.
                m_correctIdAlreadyEntered = true;

            }
            else
            {
                // Attempts 1 to 4 get the incorrect-ID handling. The 5th sets the limit flag and
                // plays try-again, whose end ends the call.
                m_incorrectIdAttempts++;
                if (m_incorrectIdAttempts < 5)
                {
                    this.processIncorrectId();
                }
                else
                {
                    m_maxIdAttemptsReached = true;
                    this.processIdMaxAttempts();
                }
            }
        }
        catch (IOException e)
        {
            m_log.doSummaryLog(String.format("Conference with id %d does not exist or is currently not available", confID));
            // A lookup failure plays the error prompt without counting an attempt.
            m_errorTreatment = this.playTreatment(m_conferenceTag.getErrorAudioFile());
        }
    }

    /**
     * Only DTMF callers can try again: their incorrect-ID prompt leads back to the enter-ID
     * prompt. DirectAccess and WebPhone callers get try-again, which ends the call.
     */
    private void processIncorrectId()
    {
        switch (m_callSource)
        {
        case DtmfAccess:
            m_idIncorrectTreatment = this.playTreatment(m_conferenceTag.getIdIncorrectAudioFile());
            break;
        case DirectAccess:
            m_log.doSummaryLog("user used incorrect ID, playing an error message");
            m_tryAgainTreatment = this.playTreatment(
                String.format("%s;%s;%s",m_conferenceTag.getWelcomeAudioFile(), m_conferenceTag.getIdIncorrectAudioFile(), m_conferenceTag.getTryAgainAudioFile()));
            break;
        case WebPhone:
            m_tryAgainTreatment = this.playTreatment(
                String.format("%s;%s",m_conferenceTag.getErrorAudioFile(), m_conferenceTag.getTryAgainAudioFile()));
            break;
        default:
            m_log.doErrorLog("Unknown call source");
        }
    }

    private void processIdMaxAttempts()
    {
        m_tryAgainTreatment = this.playTreatment( m_conferenceTag.getTryAgainAudioFile());
    }

    /**
     * A maxUsers of 0 means no limit. This is called after processCorrectId has added this call,
     * so with maxUsers 10 a count of 10 passes and 11 is refused.
     */
    private boolean conferenceIsFull()
    {
        boolean isFull = false;
        int maxUsers = m_conferenceTag.getMaxUsers();
        if (maxUsers != 0)
        {
            int numberOfParticipants = this.getNumberOfParticipants();
            isFull = numberOfParticipants > maxUsers;
            m_log.doSummaryLog(String.format("There are %d participants and maximal capacity is %d", numberOfParticipants, maxUsers));
        }
        return isFull;
    }

    /**
     * The full prompt is followed by try-again, so the call ends when it finishes.
     */
    private void playConferenceIsFull()
    {
        m_tryAgainTreatment = this.playTreatment(
            String.format("%s;%s", m_conferenceTag.getConferenceFullAudioFile(), m_conferenceTag.getTryAgainAudioFile()));
    }

    /**
     * DTMF callers heard the welcome already and get only OK. Direct callers get welcome and OK. A
     * WebPhone organizer gets conference-started and skips the capacity check. Other WebPhone
     * callers get welcome and count, stored as the participant prompt, so its end joins the call
     * with no OK step.
     */
    private void setTreatmentForCorrectId(boolean organizer)
    {
        switch (m_callSource)
        {
        case DtmfAccess:
            if (this.conferenceIsFull())
            {
                 this.playConferenceIsFull();
            }
            else
            {
                m_okTreatment = this.playTreatment(m_conferenceTag.getOkAudioFile());
            }
            break;
        case DirectAccess:
            if (this.conferenceIsFull())
            {
                this.playConferenceIsFull();
            }
            else
            {
                m_okTreatment = this.playTreatment(String.format("%s;%s", m_conferenceTag.getWelcomeAudioFile(), m_conferenceTag.getOkAudioFile()));
            }
            break;
        case WebPhone:
            if (organizer)
            {
                m_conferenceStartedTreatment = this.playTreatment(m_conferenceTag.getConferenceStartedAudioFile());
            }
            else if (this.conferenceIsFull())
            {
                this.playConferenceIsFull();
            }
            else
            {
                m_participantTreatment = this.playTreatment(
                        String.format("%s;%s", m_conferenceTag.getWelcomeAudioFile(), this.getNumberOfParticipantsAudio()));
            }
            break;
        default:
            m_log.doErrorLog("Unknown call source");
        }
    }

    private void processCorrectId(ConferenceEvent conferenceEvent)
    {
        boolean organizer = false;
        String organizerEmail = conferenceEvent.getOrganizer();
        // The organizer is matched case-insensitively against this call's From value; a null
        // organizer never matches.
        organizer = organizerEmail != null && organizerEmail.equalsIgnoreCase(m_from);

        // A started conference sends the caller to the join path. A WebPhone organizer of a
        // conference that has not started gets error and try-again, which ends the call. Everyone
        // else waits with the not-active prompt and the beep loop.
        if (conferenceEvent.isStarted())
        {
            m_log.doSummaryLog("Conference is started, processing correct id");
            ConferenceRoom conferenceRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(m_conferenceId);
            try {
                // The background call is set up before the call is added. If either throws, the
                // error prompt plays and its end ends the call.
                conferenceRoom.initBackgroundCall(m_sipLayer, m_messageUtils, m_localIpAddress, m_username, m_localId);
                // The background call is set up before this call is added to the room.
                conferenceRoom.addCall(this);
                this.setTreatmentForCorrectId(organizer);
            }
            catch (Exception e)
            {
                m_log.doErrorLog("Could not initialize the background call", e);
                m_errorTreatment = this.playTreatment(m_conferenceTag.getErrorAudioFile());
            }
        }
        else if (this.isWebPhoneCall() && organizer)
        {
            m_log.doSummaryLog("WebPhone call of the organizer's realm, but conference is not started!");
            m_tryAgainTreatment =  this.playTreatment(
                    String.format("%s;%s", m_conferenceTag.getErrorAudioFile(), m_conferenceTag.getTryAgainAudioFile()));
        }
        else
        {
            m_log.doSummaryLog("The conference is not active yet, play a beep every thirty seconds.");
            m_notActiveTreatment = this.playTreatment(m_conferenceTag.getNotActiveAudioFile());
        }
    }

    /**
     * Setup the inactivity timer task for the conference call.
     *
     */
    private void scheduleInactivityTimerTask()
    {
        // The Timer is created lazily and shared with the waiting beep task.
        if (m_callTimer == null)
        {
            m_callTimer = new Timer();
        }

        // Cancelling first leaves at most one inactivity task pending.
        cancelInactivityTimerTask();
        // A new task is built on each schedule because a TimerTask cannot be scheduled twice.
        m_callTimerTask = new CallTimeTimerTask();
        m_log.doSummaryLog("setting up the inactivity timer task " + m_callTimerTask);

        m_callTimer.schedule(m_callTimerTask, 60000); // 1 minute
    }
    /**
     * Cancel inactivity timer task.
     *
     */
    private void cancelInactivityTimerTask()
    {
        if (m_callTimerTask != null)
        {
            m_log.doSummaryLog("cancelling the inactivity timer task " + m_callTimerTask);
            m_callTimerTask.cancel();
            m_callTimerTask = null;
        }
    }

    /**
     * Setup the beep timer task for the conference call.
     *
     */
    private void scheduleWaitingTimerTask()
    {
        m_log.doDebugLog("setting up the waiting timer task");
        if (m_callTimer == null)
        {
            m_callTimer = new Timer();
        }

        // Each schedule uses a fresh task that fires once after 30 s; repetition comes from the
        // beep's end calling this again.
        m_waitingTimerTask = new WaitingTimerTask();
        m_callTimer.schedule(m_waitingTimerTask, 30000); // 30 seconds
    }

    /**
     * Cancel beep timer task.
     *
     */
    private void cancelWaitingTimerTask()
    {
        if (m_waitingTimerTask != null)
        {
            m_log.doDebugLog("cancelling the waiting timer task");
            m_waitingTimerTask.cancel();
            m_waitingTimerTask = null;
        }
    }

    /**
     * Plays a maintenance beep while the caller is waiting
     */
    class WaitingTimerTask extends TimerTask
    {
        /**
         * Runs on the Timer thread. Passing the call as listener sends the beep's end to
         * treatmentDoneNotification, which schedules the next beep.
         */
        @Override
        public void run()
        {
            try
            {
                if (!m_videoOnly) {
                    m_log.doExtendedLog("Maintenance beep");
                    m_mediaManager.playTreatment(new Treatment("dtmfpound.au", System.currentTimeMillis(), 0), ConferenceCall.this);
                }
            }
            catch (IOException e)
            {
                m_log.doErrorLog("Cannot play the beep sound", e);
            }
        }
    }

    /**
     * Cancel timer tasks & timer.
     */
    private void cancelTimer()
    {
        // Cancelling the Timer drops every task still scheduled on it, including waiting beeps.
        this.cancelInactivityTimerTask();
        if (m_callTimer != null)
            m_callTimer.cancel();
        // Cleared because a cancelled Timer takes no new tasks; the next schedule creates a new
        // one.
        m_callTimer = null;
    }
}

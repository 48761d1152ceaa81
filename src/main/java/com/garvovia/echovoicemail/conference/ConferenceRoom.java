package com.garvovia.echovoicemail.conference;

import com.garvovia.echovoicemail.call.BackgroundCall;
import com.garvovia.echovoicemail.call.ConferenceCall;
import com.garvovia.echovoicemail.conference.xml.ConferenceEvent;
import com.garvovia.echovoicemail.configuration.profiles.ConferenceProfile;
import com.garvovia.echovoicemail.protocol.sip.IDialogMessageProcessor;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.echovoicemail.utilities.FileUtilities;
import com.garvovia.echovoicemail.utilities.Mp3Codec;
import com.garvovia.media.Treatment;
import com.garvovia.shared.api.ApiSyncCaller;
import com.garvovia.shared.logs.ApplicationLogger;
import com.garvovia.shared.logs.LoggerHelper;
import com.garvovia.shared.logs.ServiceTypes;
import com.garvovia.shared.protocol.sip.MessageUtilities;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaConference;
import com.garvovia.shared.utilities.NetworkUtilities;
import com.sun.mc.softphone.media.MediaManager;
import com.sun.voip.TreatmentDoneListener;
import com.sun.voip.TreatmentManager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/*
 * Class that represents one conference room.
 * There is one conference room per conference.
 * Background call for the conference is made from the conference room.
 * All the conference calls are attached to the conference room
 * */
public class ConferenceRoom implements IDialogMessageProcessor, IConferenceEventChangeListener, TreatmentDoneListener {
    /**
     * Conference data this room was created from; it is never replaced afterwards.
     */
    private ConferenceEvent m_conferenceEvent;
    private int m_conferenceId;
    private long[] m_sharingSources;
    private HashSet<ConferenceCall> m_callList;
    /**
     * Keyed by participant id, so private messages can be routed without scanning m_callList.
     */
    private HashMap<String, ConferenceCall> m_participants = new HashMap<String, ConferenceCall>();
    private boolean m_callSessionInitialized;
    private MediaManager m_mediaManager;
    private Dialog m_dialog;
    private MessageUtilities m_messageUtils;
    private SipLayer m_sipLayer;
    private String m_localIPAddress;
    private String m_hash;
    private BackgroundCall m_backgroundCall;
    private String m_sharedSdp;
    private boolean m_recordingInProgress;
    private String m_currentRecording;
    private String m_currentSpeakers;
    private String m_lameLocation;
    private String m_from;
    private String m_conferenceFrom;
    private String m_to;
    private String m_domain;
    private String m_recordingData;
    private String m_localID;
    private Treatment m_byeTreatment;
    private Treatment m_newParticipantTreatment;

    private LoggerHelper m_log = new LoggerHelper(ApplicationLogger.getInstance().getLogger(ServiceTypes.conference));

    /*
    * Creates the conference room for given conference
    * @param cEvent Conference event
    * */
    public ConferenceRoom(ConferenceEvent cEvent) {
        m_conferenceEvent = cEvent;
        m_conferenceId = cEvent.getID();
        m_callList = new HashSet<ConferenceCall>();
        m_recordingInProgress = false;
        m_callSessionInitialized = false;
        // Fixed at two entries until setSharingSources replaces the array.
        m_sharingSources = new long[2];

        try {
            // Registers for start, stop and change events; if the manager cannot be reached the
            // room is still created but receives no events.
            ConferenceManager.getInstance().addChangeListener(m_conferenceId, this);
        } catch (IOException e) {
            m_log.doErrorLog("Could not retrieve the instance of ConferenceManager", e);
        }

        m_log.doSummaryLog("Conference Room for conference ID " + m_conferenceId + " was created.");
    }


    /*
    * Initializes the background call
    * @param sipLayer
    * @param messageUtils
    * @param localIP
    * @param to
    * @param localID
    * @throws IOException
    * @throws ParseException
    * @throws SipException
    * @throws InvalidArgumentException
    * */
    public void initBackgroundCall(
            SipLayer sipLayer,
            MessageUtilities messageUtils,
            String localIP,
            String to,
            String localID) throws IOException, ParseException, SipException, InvalidArgumentException {
        // Only the first successful call does anything; the flag is set last, so an exception
        // leaves the room ready for a retry.
        if (!m_callSessionInitialized) {
            m_sipLayer = sipLayer;
            m_messageUtils = messageUtils;
            m_localIPAddress = localIP;
            m_localID = localID;
            m_to = to;

            // Must run before the SDP is generated, because the SDP is built from m_from.
            createFromAddress();
            initializeMediaManager();

            // The same SDP is offered in the INVITE and handed to conference calls through
            // getSharedSdp.
            m_sharedSdp = m_mediaManager.generateSdp(m_from);

            SipProvider sipProvider = sipLayer.getSipProvider();
            CallIdHeader callId = sipProvider.getNewCallId();

            m_dialog = sendRequest(sipProvider, prepareInviteRequest(callId));
            // Responses and BYE requests for this dialog are then routed to this room by its
            // Call-ID.
            m_sipLayer.addDialogCallback(m_dialog.getCallId().getCallId(), this);

            m_callSessionInitialized = true;
        }
    }

    /*
    * Prepares INVITE request for the background call
    * @param callId CallId for the request
    * @throws IOException
    * @throws ParseException
    * @throws InvalidArgumentException
    * @throws SipException
    * */
    private Request prepareInviteRequest(CallIdHeader callId) throws
            IOException,
            ParseException,
            InvalidArgumentException,
            SipException {
        // The hash ties the INVITE to this Call-ID and local ID, e.g. "abc:7" is hashed for
        // Call-ID "abc" and local ID "7".
        m_hash = FileUtilities.getMD5Hash(String.format("%s:%s", callId.getCallId(), m_localID));

        Request invite = m_messageUtils.createRequest(
                m_to,
                m_from,
                Request.INVITE,
                callId,
                MessageUtilities.generateCSeq(),
                m_localIPAddress,
                m_sipLayer.getListeningPort(),
                "udp",
                "GarvoVia Conference Service");
        ContentTypeHeader contentTypeHeader =
                m_messageUtils.getHeaderFactory().createContentTypeHeader("application", "sdp");
        invite.setContent(m_sharedSdp.getBytes(), contentTypeHeader);
        ContactHeader contactHeader = m_messageUtils.createContactHeader(m_from, "udp");
        invite.setHeader(contactHeader);
        XGarvoViaConference garvoviaHeader = new XGarvoViaConference();
        garvoviaHeader.setHash(m_hash);
        // Marks this INVITE as the background leg of conference m_conferenceId.
        garvoviaHeader.setAction("background");
        garvoviaHeader.setId(m_conferenceId);
        invite.addHeader(garvoviaHeader);
        m_log.doSummaryLog(invite.toString());
        return invite;
    }

    /*
    * Sending the INVITE request
    * @param sipProvider
    * @param request
    * @throws SipException
    * */
    private Dialog sendRequest(SipProvider sipProvider, Request request) throws SipException {
        ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(request);
        clientTransaction.sendRequest();
        // The dialog is kept so the ACK and BYE handling can use it later.
        return clientTransaction.getDialog();
    }

    /*
    * Creates the username for the from address
    * */
    private void createFromAddress() {
        // m_to must contain '@'; everything before it is the user part and everything after it is
        // the domain.
        int i = m_to.indexOf("@");
        String conferenceIdStr = Integer.toString(m_conferenceId);
        String username = m_to.substring(0, i);
        m_domain = m_to.substring(i + 1, m_to.length());
        // With m_to "room@host" and conference ID 7, m_from is "room7@host" and m_conferenceFrom
        // is "room*7@host".
        m_from = String.format("%s%s@%s", username, conferenceIdStr, m_domain);
        m_conferenceFrom = String.format("%s*%s@%s", username, conferenceIdStr, m_domain);

        m_log.doSummaryLog("From address is " + m_from);
    }

    /*
    * Initializes the media manager which is further used to prepare the sdp
    * */
    private void initializeMediaManager() {
        m_mediaManager = new MediaManager();
        int port = 0;
        int i = 0;
        // Tries random ports until one binds, at most 101 attempts; after that the manager stays
        // uninitialized.
        do {
            port = NetworkUtilities.generateRandomPortNumber();
            i++;
        } while (!initializeMediaManagerPort(m_localIPAddress, port) && i <= 100);
    }

    /*
    * Tries to initialize the port for the media manager.
    * If it fails another port is generated.
    * */
    private boolean initializeMediaManagerPort(String localIPAddress, int port) {
        boolean success = true;
        try {
            m_mediaManager.initialize(
                    localIPAddress,
                    port,
                    null,
                    null);
        } catch (IOException e) {
            // A failed bind is only logged so the caller can retry on another port.
            m_log.doErrorLog("Unable to initialize media manager");
            success = false;
        }

        return success;
    }

    public ConferenceEvent getConferenceEvent() {
        return m_conferenceEvent;
    }

    public int getConferenceId() {
        return m_conferenceId;
    }

    public long[] getSharingSources() {
        // Returns the array itself, so writes by the caller change the room's state.
        return m_sharingSources;
    }

    public void setSharingSources(long[] source) {
        m_sharingSources = source;
    }

    /*
    * Adds the new call to the conference room
    * @param call
    * */
    public void addCall(ConferenceCall call) {
        m_callList.add(call);
        // A call with an already known participant id replaces that entry in the map.
        m_participants.put(call.getParticipantId(), call);
        m_log.doSummaryLog("Call was added to the room " + m_conferenceId + " for participant " + call.getParticipantId());
        // The join audio is played only once the background call exists, because the audio file
        // comes from its profile.
        if (m_backgroundCall != null) {
            try {
                ConferenceProfile profileTag;
                if (((profileTag = (ConferenceProfile)m_backgroundCall.getProfile()) != null)) {
                    m_newParticipantTreatment = playTreatment(profileTag.getNewParticipantAudio());
                } else {
                   m_log.doErrorLog("Unable to find profile tag");
                }
            } catch (IOException e) {
                m_log.doErrorLog("Unable to add call", e);
            }
        }
    }

    /*
          * Removes the call from the conference room
          * @param call
          * */
    public void removeCall(ConferenceCall call) {
        m_callList.remove(call);
        m_participants.remove(call.getParticipantId());
        m_log.doSummaryLog("Call was removed from the room " + m_conferenceId);
        // When the last call leaves, the room stops, which leads to its destruction.
        if (getNumberOfCalls() == 0) {

            conferenceStopped();

            m_log.doSummaryLog("Call was the last one, terminating conference room " + m_conferenceId);
        }
    }

    /*
    * Returns the number of attached conference calls inside the conference call room
    * */
    public int getNumberOfCalls() {
        return m_callList.size();
    }

    /*
    * Returns the sdp address for the background call which
    * shall be used by conference calls.
    * */
    public String getSharedSdp() {
        return m_sharedSdp;
    }

    public BackgroundCall getBackgroundCall() {
        return m_backgroundCall;
    }

    public void setBackgroundCall(BackgroundCall backgroundCall) {
        m_backgroundCall = backgroundCall;
    }

    /*
    * Stops the media manager and closes the background call and all conference calls.
    * */
    public void close() {
        m_log.doSummaryLog("Closing the conference room for conference ID " + m_conferenceId);

        try {
            // Media is stopped first, then the background call, then each conference call; a
            // failure in one step is logged and does not skip the rest. There is no media manager
            // when the background call was never started.
            if (m_mediaManager != null) {
                m_mediaManager.stop();
            }
        } catch (IOException e) {
            m_log.doErrorLog("Could not stop the media manager in conference room number ", e);
        }

        try {
            m_backgroundCall.finish();
            m_backgroundCall.endCall();
        } catch (Exception e) {
            m_log.doErrorLog("Could not end the background call", e);
        }

        for (ConferenceCall call : m_callList) {
            try {
                call.finish();
                call.endCall();
            } catch (Exception e) {
                m_log.doErrorLog("Could not end the call with key " + call.getKey(), e);
            }
        }

        m_log.doSummaryLog("ConferenceRoom " + m_conferenceId + " was closed");
    }

    /*
    * Returns the call id for  an incoming request(INFO, MESSAGE)
    * to get the information which call wants to send the message
    * */
    public String getSenderCallId(FromHeader from) {
        String addr = null;
        Address address = from.getAddress();
        URI uri = address.getURI();

        // For a non-SIP URI addr stays null, equalsIgnoreCase(null) is false for every call, and
        // null is returned.
        if (uri.isSipURI()) {
            addr = ((SipURI)uri).getUser() + "@" + ((SipURI)uri).getHost();
        }

        for (ConferenceCall conferenceCall : m_callList) {
            // Matches against the caller's user@host without regard to case.
            if (conferenceCall.getFrom().equalsIgnoreCase(addr)) {
                return conferenceCall.getCallId();
            }
        }

        return null;
    }

    /*
    * Sends the message from the call identified by callerCallId to the participants.
    * A public message is sent to all other calls in the room.
    * A private message is sent only to the participant identified by participantId.
    * @param message
    * @param callerCallId
    * @param participantId
    * @param isPrivate
    * */
    public void sendMessageToConferenceCall(String message, String callerCallId, String participantId, boolean isPrivate) {
        ConferenceCall participantCall;

        String fromParticipantId = null;
        // callerCallId must not be null; if it matches no call, the message is sent with a null
        // sender id.
        for (ConferenceCall conferenceCall : m_callList) {
            if (callerCallId.equals(conferenceCall.getCallId())) {
                fromParticipantId = conferenceCall.getParticipantId();
            }
        }

        if (!isPrivate) {
            for (ConferenceCall conferenceCall : m_callList) {
                // A public message goes to every call except the sender.
                if (!callerCallId.equals(conferenceCall.getCallId())) {
                    conferenceCall.sendMessage(m_conferenceId, fromParticipantId, message, false);
                }
            }
        } else {
            if ((participantCall = m_participants.get(participantId)) != null) {
                participantCall.sendMessage(m_conferenceId, fromParticipantId, message, true);
            } else {
                m_log.doSummaryLog(String.format("Unknown participant: %s", participantId));
            }

        }
    }

    /*
    * Sends the SIP INFO message with the active speakers list to all calls
    * when the list differs from the previous one
    * */
    public void sendSpeakersInfoToConferenceCall(String speakers) {
        // speakers must not be null; an unchanged list is not sent again.
        if (!speakers.equals(m_currentSpeakers)) {
            for (ConferenceCall conferenceCall : m_callList) {
                try {
                    conferenceCall.sendInfo("Speakers: " + speakers);
                } catch (Exception e) {
                    m_log.doErrorLog("Speaker information could not be sent to " + conferenceCall.getParticipantId());
                }
            }

            m_log.doSummaryLog("Sent speaker information");

            // Stored even if some sends failed, so those calls are not retried for this list.
            m_currentSpeakers = speakers;
        } else {
            m_log.doSummaryLog("No speaker information");
        }
    }

    public void sendInfoAnouncementToConference(String message, String from) {
    }

    /*
    * Gets the list of all participants attached to the conference of the conference room
    * */
    public String[] getParticipantList() {
        String[] participants = new String[m_callList.size()];
        Integer i = 0;
        for (ConferenceCall conferenceCall : m_callList) {
            participants[i++] = conferenceCall.getParticipantId();
        }

        return participants;
    }

    /*
    * Gets the current speakers string
    * */
    public String getSpeakers() {
        return m_currentSpeakers;
    }

    /*
    * Starts the recording of this conference.
    * This method is synchronized in order to prevent recording to start before previous recording stops
    * */
    public synchronized void startRecording(String recordDirectory, String lameLocation, String recordingData) throws IOException {
        // Does nothing when a recording is already running or media has not started.
        if (!m_recordingInProgress) {
            if (m_mediaManager != null) {
                if (m_mediaManager.isStarted()) {
                    m_lameLocation = lameLocation;
                    m_recordingData = recordingData;
                    String recordingPath = recordDirectory;

                    if (!recordingPath.endsWith(File.separator)) {
                        recordingPath += File.separator;
                    }

                    // For directory "/rec" and conference 42 the file is
                    // "/rec/conference/42/<millis>.wav".
                    recordingPath += "conference" + File.separator + Integer.toString(m_conferenceId) + File.separator;
                    File file = new File(recordingPath);
                    file.mkdirs();
                    recordingPath += Long.toString(System.currentTimeMillis()) + ".wav";
                    m_log.doSummaryLog("conference will be recorded to file " + recordingPath);
                    m_mediaManager.startRecording(recordingPath, "wav");
                    // The path and the flag are set only after startRecording returns, so a
                    // failure there leaves no recording marked as running.
                    m_currentRecording = recordingPath;
                    m_recordingInProgress = true;
                }
            }
        }
    }

    /*
    * Stops the recording of the call.
    * Compresses the wav as an mp3 file, reports the mp3 file and deletes the wav file.
    * This method is synchronized in order to prevent stop before any previous recording starts
    * */
    public synchronized void stopRecording() {
        if (m_recordingInProgress) {
            m_log.doSummaryLog(String.format("Recording of the conference with id %d are being stopped", m_conferenceId));
            // Cleared before any work, so a second stop request logs and returns.
            m_recordingInProgress = false;

            try {
                m_mediaManager.stopRecording();
            } catch (Exception e) {
                m_log.doErrorLog("Unable to stop recording", e);
            }

            try {
                // The mp3 is written to the same directory as the wav.
                String mp3path =
                        Mp3Codec.encodeWavFile(m_currentRecording, m_lameLocation,
                                m_currentRecording.substring(0,
                                        m_currentRecording.lastIndexOf(File.separator)));
                ApiSyncCaller.getInstance().finishMeetingRecording(m_conferenceId, m_recordingData, mp3path);
                // The wav is deleted only after encoding and the API report succeed; otherwise it
                // stays on disk.
                FileUtilities.deleteFile(m_currentRecording);
            } catch (Exception e) {
                m_log.doErrorLog(String.format("Could not convert the file %s to mp3", m_currentRecording), e);
            }

            m_log.doSummaryLog("Recording has been stopped");
        } else {
            m_log.doSummaryLog("Recording stop has been issued, but recording was not started.");
        }
    }

    public boolean isRecordingInProgress() {
        return m_recordingInProgress;
    }

    /*
    * Plays the treatment in the conference room
    * */
    private Treatment playTreatment(String file) throws IOException {
        Treatment treatment = null;
        m_log.doSummaryLog(String.format("Currently playing in conference room: %s", file));
        // Returns null when media is not running, and nothing is played.
        if (m_mediaManager.isStarted()) {
            treatment = new Treatment(file, System.currentTimeMillis(), 0);
            m_mediaManager.playTreatment(treatment, this);
        } else {
            m_log.doSummaryLog(String.format("The treatment %s could not be played, media manager is stopped.", file));
        }

        return treatment;
    }

    @Override
    public void processRinging(ResponseEvent responseEvent) {

    }

    @Override
    public void processSessionProgress(ResponseEvent responseEvent) {

    }

    @Override
    public void processInviteOK(ResponseEvent responseEvent) {
        m_log.doSummaryLog("received 200 OK\r\n" + responseEvent.getResponse().toString());

        try {
            // The 200 OK body holds the remote SDP, which must be set before media starts.
            m_mediaManager.setRemoteSdpData(new String(responseEvent.getResponse().getRawContent()));
            m_mediaManager.start();
        } catch (Exception e) {
            m_log.doErrorLog("Could not start the media manager for conference room " + m_conferenceId, e);
        }

        // The ACK is sent even if media failed to start, so the INVITE transaction is still
        // completed.
        try {
            sendAck();
        } catch (Exception e) {
            m_log.doErrorLog("Could not send the ACK", e);
        }
    }

    @Override
    public void processRedirection(ResponseEvent responseEvent) {

    }

    @Override
    public void processClientError(ResponseEvent responseEvent) {

    }

    /*
    * Used for background call termination and acknowledge of the bye request
    * @param request received BYE request
    * @param serverTransaction Server transaction for sending response
    * */
    @Override
    public void processBye(RequestEvent request, ServerTransaction serverTransaction) {
        m_log.doSummaryLog(String.format("Conference room %d received BYE for background call", m_conferenceId));

        // Unregistered first, so no further messages for this dialog reach the room.
        m_sipLayer.removeDialogCallback(m_dialog.getCallId().getCallId());

        try {
            m_mediaManager.stop();
        } catch (IOException e) {
            m_log.doErrorLog("Could not stop the media manager", e);
        }

        try {
            // The 200 OK is sent even if stopping media failed.
            Response response = m_messageUtils.createResponse(Response.OK, request.getRequest());
            serverTransaction.sendResponse(response);
            m_log.doSummaryLog("200 OK after BYE sent");
        } catch (Exception e) {
            m_log.doErrorLog("Error while processing BYE request", e);
        }
    }

    @Override
    public void processByeOK(ResponseEvent responseEvent) {

    }

    @Override
    public void processError(ResponseEvent responseEvent) {

    }

    /*
    * Notification event that the conference has started
    * */
    @Override
    public void conferenceStarted() {
        // Every call waiting in the room is transferred into the conference.
        for (ConferenceCall call : m_callList) {
            call.transferCall();
        }
    }

    /*
    * Notification event that the conference has stopped.
    * Plays the bye treatment; the conference room is destroyed when it is done
    * or right away when it cannot be played.
    * */
    @Override
    public void conferenceStopped() {
       m_log.doSummaryLog("Stopping conference");
        try {
            // Recording is stopped before the room can be destroyed, so the wav is converted and
            // reported first.
            if (m_recordingInProgress) {
                stopRecording();
            }
        } catch (Exception e) {
            m_log.doErrorLog("Unable to stop recording", e);
        }

        try {
            // Unsubscribed here so no further conference events reach a stopping room.
            ConferenceManager.getInstance().removeChangeListener(m_conferenceId, this);
        } catch (IOException e) {
            m_log.doErrorLog("Cannot retrieve instance of the Conference manager", e);
        }

        try {
            // The room is destroyed when this treatment ends, see treatmentDoneNotification. Without
            // a background call or running media nothing is played, so it is destroyed right away.
            m_byeTreatment = m_backgroundCall == null ? null : playTreatment(m_backgroundCall.getProfile().getPlayByeAudioFile());
            if (m_byeTreatment == null) {
                ConferenceRoomFactory.getInstance().destroyConferenceRoom(m_conferenceId);
            }
        } catch (IOException e) {
            m_log.doErrorLog("Cannot play treatment " + m_backgroundCall.getProfile().getPlayByeAudioFile(), e);
            // Without the bye audio no completion event will come, so the room is destroyed right
            // away.
            ConferenceRoomFactory.getInstance().destroyConferenceRoom(m_conferenceId);
        }
    }

    @Override
    public void conferenceValuesChanged() {
    }

    @Override
    public void treatmentDoneNotification(TreatmentManager treatmentManager) {
        // Only the end of the bye treatment destroys the room; the end of the join audio is
        // ignored.
        if (treatmentManager.getTreatment().equals(m_byeTreatment)) {
            ConferenceRoomFactory.getInstance().destroyConferenceRoom(m_conferenceId);
        }
    }

    /*
    * Sends the ACK for the response.
    * Used to acknowledge the background call session
    * */
    private void sendAck() throws InvalidArgumentException, SipException {
        m_log.doSummaryLog("Sending ACK");
        // Uses the dialog's local sequence number, which is the CSeq of the INVITE being
        // acknowledged.
        Request ack = m_dialog.createAck(m_dialog.getLocalSeqNumber());
        m_log.doSummaryLog(ack.toString());
        m_dialog.sendAck(ack);
    }

}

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

/**
 * Class that represents the very conference room. There is one conference room
 * for each conference.
 * 
 */
public class ConferenceRoom implements IDialogMessageProcessor, 
        IConferenceEventChangeListener, TreatmentDoneListener {
    /**
     * ConferenceEvent with all meta data about the conference for this conference room.
     */
    private ConferenceEvent m_conferenceEvent;
    
    /**
     * An unique integer representation of the conference.
     */
    private int m_conferenceId;
    
    /**
     * Keys of audio sources that are sharing
     */
    private long[] m_sharingSources;
    
    /**
     * All calls to the current conference room (participants of the conference).
     */
    private HashSet<ConferenceCall> m_callList;
    
    /**
     * All participants of the current conference room.
     */
    private HashMap<String, ConferenceCall> m_participants = new HashMap<String, ConferenceCall>();
    
    /**
     * If the call session is already initialized with the outgoing call (BackgroundCall). 
     */
    private boolean m_callSessionInitialized;
    
    /**
     * MediaManager for conference audio.
     */
    private MediaManager m_mediaManager;
    
    /**
     * Dialog of the background call for current conference room.
     */
    private Dialog m_dialog;
    private MessageUtilities m_messageUtils;
    private SipLayer m_sipLayer;
    private String m_localIPAddress;
    private String m_hash;
    private BackgroundCall m_backgroundCall;
    private String m_sharedSdp;
    
    /**
     * Records the conference audio to the disk? 
     */
    private boolean m_recordingInProgress;
    
    /**
     * Path to the current conference recording.
     */
    private String m_currentRecording;
    
    /**
     * Full path to the Lame encoder utility.
     */
    private String m_lameLocation;
    
    /**
     * From address of the background call.
     */
    private String m_from;
    
    
    /**
     * From header for conference call.
     */
    private String m_conferenceFrom;
    
    /**
     * the URI of the meeting itself. 
     */
    private String m_to;
    
    
    private String m_domain;
    
    private String m_recordingData;
    
    private String m_localID;
    
    /**
     * Bye treatment waiting to finish.
     */
    private Treatment m_byeTreatment;
    
    private Treatment m_newParticipantTreatment;
    
    /**
     * Logger for this particular class.
     */
    private LoggerHelper m_log = new LoggerHelper(ApplicationLogger.getInstance().getLogger(ServiceTypes.conference));
    
    /**
     * Constructs the new Conference room for specified conference.
     * @param cEvent Conference meta data.
     */
    public ConferenceRoom(ConferenceEvent cEvent) {
        m_conferenceEvent = cEvent;
        m_conferenceId = cEvent.getID();
        m_callList = new HashSet<ConferenceCall>();
        m_recordingInProgress = false;
        m_callSessionInitialized = false;
        // Two slots by default. setSharingSources replaces the array reference, and the getter
        // returns the live array, not a copy.
        m_sharingSources = new long[2];
        
        try {
            // Subscribes the room to start, stop and change events for its conference ID. If this
            // fails, the error is logged and the room works without those events.
            ConferenceManager.getInstance().addChangeListener(m_conferenceId, this);
        } catch (IOException e) {
            m_log.doErrorLog("Could not retrieve the instance of ConferenceManager", e);
        }
        
        m_log.doSummaryLog("Conference Room for conference ID " + m_conferenceId + " was created.");
    }
    
    
    /**
     * Creates and sends the initial request fort conference room background call.
     */   
    public void initBackgroundCall(SipLayer sipLayer, MessageUtilities messageUtils, String localIP, String to, String localID) throws IOException, ParseException, SipException, InvalidArgumentException {
        // Only the first call has any effect. Later calls, even with different arguments, are
        // ignored once the dialog exists.
        if (!m_callSessionInitialized) {
            m_sipLayer = sipLayer;
            m_messageUtils = messageUtils;
            m_localIPAddress = localIP;
            m_localID = localID;
            m_to = to;
            // Order matters. createFromAddress sets m_from, which generateSdp needs. The media
            // manager must hold its port before the SDP is generated, so that the SDP advertises
            // that port.
            createFromAddress();
            initializeMediaManager();
            m_sharedSdp = m_mediaManager.generateSdp(m_from);
                         
            SipProvider sipProvider = sipLayer.getSipProvider();
            CallIdHeader callId = sipProvider.getNewCallId();
            m_dialog = sendRequest(sipProvider, prepareInviteRequest(callId)); 
            // Registers this room under the dialog's Call-ID so that responses and BYE for the
            // background call reach the process* methods below.
            m_sipLayer.addDialogCallback(m_dialog.getCallId().getCallId(), this);
            m_callSessionInitialized = true;  
        }
    }
    
    /**
     * Creates INVITE request with shared SDP and service-background XGarvoVia header. 
     * @param callId the newly created call id for this conference. It is generated
     * by the sipProvider
     * @return The INVITE request for background call with properly set all necessary headers.
     */
    private Request prepareInviteRequest(CallIdHeader callId) throws IOException, ParseException, InvalidArgumentException, SipException {       
        // The hash is the MD5 of "callId:localID", for example "abc:node1" for call ID "abc" and
        // local ID "node1". It is computed before the INVITE is built because the conference
        // header carries it.
        m_hash = FileUtilities.getMD5Hash(String.format("%s:%s", callId.getCallId(), m_localID));  
        Request invite = m_messageUtils.createRequest(m_to, m_from, "INVITE", callId, MessageUtilities.generateCSeq(), m_localIPAddress, m_sipLayer.getListeningPort(), "udp", "GarvoVia Conference Service");
       
        //set the body of the INVITE to the generated SDP session
        ContentTypeHeader contentTypeHeader = m_messageUtils.getHeaderFactory().createContentTypeHeader("application", "sdp");
        invite.setContent(m_sharedSdp.getBytes(), contentTypeHeader);
        
        ContactHeader contactHeader = m_messageUtils.createContactHeader(m_from, "udp");
        invite.setHeader(contactHeader);
        
        // The header marks the INVITE as the room's background leg. It carries the hash, the
        // action "background" and the numeric conference ID.
        XGarvoViaConference garvoviaHeader = new XGarvoViaConference();
        garvoviaHeader.setHash(m_hash);
        garvoviaHeader.setAction("background");
        garvoviaHeader.setId(m_conferenceId);
        
        invite.addHeader(garvoviaHeader);
        
        m_log.doSummaryLog(invite.toString());
        return invite;
    }
    
    
    /**
     *  Creates and sends the request to the SIP Provider and returns the dialog for autogenerated
     *  client transaction. 
     */
    private Dialog sendRequest(SipProvider sipProvider, Request request) throws SipException {
        ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(request);
        clientTransaction.sendRequest();
        return clientTransaction.getDialog();
    }
    
    
    /**
     * Create the From address for this conference room from the meeting URI
     * and the conference ID.
     */
    private void createFromAddress()
    {
 
        // The meeting URI must contain "@". Without it, indexOf returns -1 and substring(0, -1)
        // throws StringIndexOutOfBoundsException. Only the first "@" splits user from domain.
        int i = m_to.indexOf("@");
        String conferenceIdStr = Integer.toString(m_conferenceId);
        String username = m_to.substring(0, i);
        m_domain = m_to.substring(i + 1, m_to.length()); 
        m_from = String.format("%s%s@%s", username, conferenceIdStr, m_domain);
        m_conferenceFrom = String.format("%s*%s@%s", username, conferenceIdStr, m_domain);
        
        m_log.doSummaryLog("From address is " + m_from);
    }	    
    
    /**
     * Creates the media manager and initializes it on a random port,
     * retrying with another port on failure.
     */
    private void initializeMediaManager() {	
       m_mediaManager = new MediaManager();
           
       int port = 0;
       int attempts = 0;

       do
       {
           port = NetworkUtilities.generateRandomPortNumber();
           attempts++;
       } while (!initializeMediaManagerPort(m_localIPAddress, port) && attempts <= 100);
    }
    
    /**
     *  Initialize media manager on the given port
     */
    private boolean initializeMediaManagerPort(String localIPAddress, int port)
    {
        boolean success = true;
        
        try {
            m_mediaManager.initialize(localIPAddress, port, null, null);
        } catch (IOException e) {
            m_log.doErrorLog("Unable to initialize media manager");
            success = false;
        }
        
        return success;
    }
    
    public ConferenceEvent getConferenceEvent() {
        return m_conferenceEvent;
    }
    
    public int getConferenceId()
    {
        return m_conferenceId;
    }
    
    public long[] getSharingSources()
    {
        return m_sharingSources;
    }
    
    public void setSharingSources(long [] source)
    {
        m_sharingSources = source;
    }
    
    
    /**
     * Adds new outgoing call to the Conference room.  
     * @param call New outgoing call.
     */
    public void addCall(ConferenceCall call) {        
        m_callList.add(call);
        m_participants.put(call.getParticipantId(), call);
        m_log.doSummaryLog("Call was added to the room " + m_conferenceId);
        
        // Joining participants get the announcement only once the background call is set. Earlier
        // joins are silent.
        if(m_backgroundCall != null) {
            try {
                ConferenceProfile profileTag;
                profileTag = (ConferenceProfile)m_backgroundCall.getProfile();
                
                if (profileTag != null) {
                    m_newParticipantTreatment = playTreatment(profileTag.getNewParticipantAudio());
                } else {
                    m_log.doErrorLog("Unable to find profile tag");
                }
            } catch (IOException e) {
                m_log.doErrorLog("Unable to add call", e);
            }
        }
    }
    
/**
 * Removes particular call from the conference.  
 * @param call Leaving call.
 */
public void removeCall(ConferenceCall call) {
    m_callList.remove(call);
    m_participants.remove(call.getParticipantId());
    m_log.doSummaryLog("Call was removed from the room " + m_conferenceId);
    
    // Reaching zero calls stops the conference. Removing a call that was never added still runs
    // this check.
    if(getNumberOfCalls() == 0) {
        conferenceStopped();
        m_log.doSummaryLog("Call was the last one, terminating conference room " + m_conferenceId);
    }
}

/**
 * Returns the number of calls in this conference room. 
 * @return Number of calls in conference room. 0 indicates
 * that the conference room should be closed. 
 */
public int getNumberOfCalls() {
    return m_callList.size();
}

/**
 * Get negotiated SDP of which all conference calls
 * are sending audio to this conference room.
 * @return SDP Announce used to negotiate the conference
 * room audio. 
 */
public String getSharedSdp() {
    return m_sharedSdp;
}

/**
 * Get the background call of this conference room. 
 */
public BackgroundCall getBackgroundCall() {
    return m_backgroundCall;
}

/**
 * Sets background call for current Conference room.
 * @param backgroundCall New BackgroundCall instance. 
 */
public void setBackgroundCall(BackgroundCall backgroundCall) {
    m_backgroundCall = backgroundCall;
}


/**
 * Finish the current conference room call session and
 * dispose and destroy all he resources of this conference room.
 */
public void close() {
    m_log.doSummaryLog("Closing the conference room for conference ID " + m_conferenceId);
    
    try {
        // The media manager is missing when no call ever started the background call.
        if (m_mediaManager != null) {
            m_mediaManager.stop();
        }
    } catch (IOException e) {
        m_log.doErrorLog("Could not stop the media manager in conference room number ", e);
    }
    
    // Ending the background call is guarded separately, so a failure here still lets the
    // participant calls below be ended.
    try {
        m_backgroundCall.finish();
        m_backgroundCall.endCall();
    } catch (Exception e) {
        m_log.doErrorLog("Could not end the background call", e);
    }
    
    for(ConferenceCall call : m_callList) {
        try {
            call.finish();
            call.endCall();
        } catch (Exception e) {
            m_log.doErrorLog("Could not end the call with key " + call.getKey(), e);
        }
    }
    
    m_log.doSummaryLog("ConferenceRoom " + m_conferenceId + " was closed");
}

public String getSenderCallId(FromHeader from) {
    String addr = null;
    Address address = from.getAddress();
    URI uri = address.getURI();
    if (uri.isSipURI()) {
        addr = ((SipURI) uri).getUser() + "@" + ((SipURI) uri).getHost();
    }
    
    // The first call whose From matches, ignoring case, wins. If the sender's URI is not a SIP
    // URI, addr stays null, nothing matches and null is returned.
    for (ConferenceCall conferenceCall : m_callList) {
        if (conferenceCall.getFrom().equalsIgnoreCase(addr)) {
            return conferenceCall.getCallId();
        }
    }
    
    return null;
}

/**
 * Send chat message to the conference
 * @param message - Message to be send
 * @param callerCallId - CallID of the sender call
 * @param participantId - ParticipantID of the receiver who should receive the
 * message is it is private message
 * @param isPrivate - true for a private message, false for a public one
 */
public void sendMessageToConferenceCall(String message, String callerCallId, String participantId, boolean isPrivate) {
    
    String fromParticipantId = null;
    // callerCallId must not be null. If several calls share the Call-ID, the last one sets the
    // sender. If none match, the message is sent with a null sender ID.
    for (ConferenceCall conferenceCall : m_callList) {
        if (callerCallId.equals(conferenceCall.getCallId())) {
            fromParticipantId = conferenceCall.getParticipantId();
        }
    }
    
    if (!isPrivate) {
        // A public message goes to every call except the sender's own.
        for (ConferenceCall conferenceCall : m_callList) {
            if (!callerCallId.equals(conferenceCall.getCallId())) {
                conferenceCall.sendMessage(m_conferenceId, fromParticipantId, message, false);
            }
        }
    } else {
        ConferenceCall participantCall;
        if ((participantCall = m_participants.get(participantId)) != null) {
            participantCall.sendMessage(m_conferenceId, fromParticipantId, message, true);
        } else {
            m_log.doSummaryLog(String.format("Unknown participant: %s", participantId));
        }
    }
}

/**
 * Starts the recording of all audio that is sent to conference room
 * into the hard drive. It is recorded with all audio played in the room. 
 * @throws IOException 
 */
public synchronized void startRecording(String recordDirectory, String lameLocation, String recordingData) throws IOException {
    if(!m_recordingInProgress) {
        // Recording starts only after media has started, that is after the 200 OK. Before that,
        // the call silently does nothing.
        if(m_mediaManager != null && m_mediaManager.isStarted()) {
            m_lameLocation = lameLocation;
            m_recordingData = recordingData; 
            // Example: directory "/rec", conference 7 and current time 123 ms give
            // "/rec/conference/7/123.wav". The separator is added only when it is missing.
            String recordingPath = recordDirectory.endsWith(File.separator) ? recordDirectory : recordDirectory + File.separator;
            recordingPath += "conference" + File.separator + Integer.toString(m_conferenceId) + File.separator;
            File file = new File(recordingPath);
            file.mkdirs();
            recordingPath += Long.toString(System.currentTimeMillis()) + ".wav";
            m_log.doSummaryLog("conference will be recorded to file " + recordingPath);
            m_mediaManager.startRecording(recordingPath, "wav");
            m_currentRecording = recordingPath;
            m_recordingInProgress = true;
        }
    }
}

/**
 * Stops the current recording of conference room audio. 
 */
public synchronized void stopRecording() {
    if(m_recordingInProgress) {
        m_log.doSummaryLog(String.format("Recording of the conference with id %d are being stopped", m_conferenceId));
        // The flag is cleared first, so a failure below cannot leave the room marked as recording.
        m_recordingInProgress = false;

        try {
            m_mediaManager.stopRecording();
        } catch (Exception e) {
            m_log.doErrorLog("Unable to stop recording", e);
        }

        try {
            // The MP3 is written next to the WAV. The WAV is deleted only after both encoding and
            // the API notification succeed; otherwise it stays on disk.
            String mp3path = Mp3Codec.encodeWavFile(m_currentRecording, m_lameLocation, m_currentRecording.substring(0, m_currentRecording.lastIndexOf(File.separator)));
            ApiSyncCaller.getInstance().finishMeetingRecording(m_conferenceId, m_recordingData, mp3path);
            FileUtilities.deleteFile(m_currentRecording);
        } catch (Exception e) {
            m_log.doErrorLog(String.format("Could not convert the file %s to mp3", m_currentRecording), e);
        }

        m_log.doSummaryLog("Recording has been stopped");
    } else {
        m_log.doSummaryLog("Recording stop has been issued, but recording was not started.");
    }
}

/**
 * Returns information if the recording of conference room is currently in progress.
 * @return True if recording is running, false otherwise.
 */
public boolean isRecordingInProgress() {
    return m_recordingInProgress;
}


private Treatment playTreatment(String file) throws IOException {
    Treatment treatment = null;
    
    m_log.doSummaryLog(String.format("Currently playing in conference room: %s", file));
    
    if (m_mediaManager.isStarted()) {
        // The returned instance is kept by callers and compared in treatmentDoneNotification, so
        // each play creates a distinct object. Returns null when media is not started.
        treatment = new Treatment(file, System.currentTimeMillis(), 0);
        m_mediaManager.playTreatment(treatment, this);
    } else {
        m_log.doSummaryLog(String.format("The treatment %s could not be played, media manager is stopped.", file));
    }
    
    return treatment;
}

public void processRinging(ResponseEvent evt) { }

public void processSessionProgress(ResponseEvent evt) { }

public void processInviteOK(ResponseEvent evt) {
    m_log.doSummaryLog("received 200 OK\r\n" + evt.getResponse().toString());
    
    try {
        // The remote SDP from the 200 OK body must be set before start() so media flows to the
        // negotiated address. The ACK below is still sent if starting media fails.
        m_mediaManager.setRemoteSdpData(new String(evt.getResponse().getRawContent()));
        m_mediaManager.start();
    } catch (Exception e) {
        m_log.doErrorLog("Could not start the media manager for conference room " + m_conferenceId, e);
    }
       
    try {
        sendAck();
    } catch (Exception e) {
        m_log.doErrorLog("Could not send the ACK", e);
    }              
}

public void processRedirection(ResponseEvent evt) { }

public void processClientError(ResponseEvent evt) { }

public void processBye(RequestEvent evt, ServerTransaction tran) {
    
    m_log.doSummaryLog(String.format("Conference room %d received BYE for background call", m_conferenceId));
    
    // Unregistering first stops any further messages on this dialog from being routed to the room.
    m_sipLayer.removeDialogCallback(m_dialog.getCallId().getCallId());               
    
    try {
        m_mediaManager.stop();
    } catch (IOException e) {
        m_log.doErrorLog("Could not stop the media manager", e);
    }
       
    try {            
        Response response = m_messageUtils.createResponse(Response.OK, evt.getRequest());
        tran.sendResponse(response);
        m_log.doSummaryLog("200 OK after BYE sent");
    } catch (Exception e) {
        m_log.doErrorLog("Error while processing BYE request", e);
    }     
}

public void processByeOK(ResponseEvent evt) { }

public void processError(ResponseEvent evt) { }

    @Override
    public void conferenceStarted() {
        for(ConferenceCall call : m_callList) {
            // When the conference starts, every call already waiting in the room is transferred.
            call.transferCall();
        }
    }
    
    @Override
    public void conferenceStopped() {
        m_log.doSummaryLog("Stopping conference");
        // Order: recording is stopped first so the MP3 is produced while the room is intact. Next
        // the room stops listening for conference changes. Last the bye audio plays, and the room
        // is destroyed when that treatment finishes, or at once when there is none to play.
        try {
            if(m_recordingInProgress) {
                stopRecording();
            }
        } catch (Exception e) {
            m_log.doErrorLog("Unable to stop recording", e);
        }

        
        try
        {
            ConferenceManager.getInstance().removeChangeListener(m_conferenceId, this);
        } catch (IOException e) {
            m_log.doErrorLog("Cannot retrieve instance of the Conference manager", e);
        }
        
        try {            
            m_byeTreatment = m_backgroundCall == null ? null : playTreatment(m_backgroundCall.getProfile().getPlayByeAudioFile());
            // Without a background call, or with media not started, no bye audio plays and no
            // completion notification will come, so the room is destroyed at once.
            if (m_byeTreatment == null) {
                ConferenceRoomFactory.getInstance().destroyConferenceRoom(m_conferenceId);
            }
        } catch (IOException e) {
            m_log.doErrorLog("Cannot play treatment " + m_backgroundCall.getProfile().getPlayByeAudioFile(), e);
            // If the bye audio cannot be played, no completion notification will come, so the room
            // is destroyed at once.
            ConferenceRoomFactory.getInstance().destroyConferenceRoom(m_conferenceId);
        }
    }
    
    @Override
    public void conferenceValuesChanged()
    {
        
    }
    
    @Override
    public void treatmentDoneNotification(TreatmentManager treatmentManager)
    {
        // Only the bye treatment ends the room. The new-participant treatment also reports here
        // and is ignored.
        if(treatmentManager.getTreatment().equals(m_byeTreatment)) {
           ConferenceRoomFactory.getInstance().destroyConferenceRoom(m_conferenceId);
        }
    }
    
    /**
     * After receiving valid response to the conference bridge INVITE request, the ack is sent.
     * @throws InvalidArgumentException Unable to set CSeq header - invalid argument passed.
     * @throws SipException Unable to send the request.
     */
    private void sendAck() throws InvalidArgumentException, SipException {
        m_log.doSummaryLog("Sending ACK");
        
        // The ACK reuses the dialog's local sequence number, which is the CSeq of the INVITE it
        // acknowledges.
        Request ack = m_dialog.createAck(m_dialog.getLocalSeqNumber());           
        m_log.doSummaryLog(ack.toString());
        m_dialog.sendAck(ack);
    }
}

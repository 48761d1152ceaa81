/*
 * Wraps a JAIN SIP stack: the constructor builds the stack with an outbound proxy, probes random
 * UDP ports until one can be bound, then creates the provider and adds itself as listener before
 * starting the stack. Incoming requests are dispatched by method to one ISipMessageProcessor.
 * Responses are routed by status class and CSeq method, mostly to per-dialog handlers looked up by
 * Call-ID in a map that callers fill through addDialogCallback. Outgoing requests leave through
 * sendRequest, and stop tears the stack down.
 */
package com.garvovia.echovoicemail.protocol.sip;

import com.garvovia.echovoicemail.core.ISipMessageProcessor;
import com.garvovia.shared.logs.LoggerHelper;
import com.garvovia.shared.utilities.NetworkUtilities;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Properties;
import java.util.TooManyListenersException;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Class representing SIP layer Offers basic methods for SIP communication
 * 
 */
public class SipLayer implements SipListener {
    private LoggerHelper m_log;

    private SipProvider m_sipProvider;
    /**
     * Receives every incoming request, plus REGISTER 200 and REGISTER 401 responses.
     */
    private ISipMessageProcessor m_callback;

    /**
     * Upper bound on random ports tried before giving up; both bind failures and listening-point
     * errors count as one attempt.
     */
    private final int m_maxPortAttempts = 1000;

    /**
     * Per-dialog handlers keyed by Call-ID; responses and incoming BYEs with no entry here reach
     * no dialog handler.
     */
    private HashMap<String, IDialogMessageProcessor> m_dialogCallbacks;
    

    /**
     * Constructor
     * 
     * @param name
     *            Stack name
     * @param proxy
     *            Outbound proxy IP address
     * @param sipPort
     *            SIP port to which register to
     * @param callback
     *            Class that implements SIP requests and responses processing
     * @param log
     *            Logger
     * @throws TooManyListenersException
     * @throws SipException
     */
    public SipLayer(String name, String proxy, int sipPort, ISipMessageProcessor callback, LoggerHelper log) throws TooManyListenersException, SipException {
	m_log = log;
	m_log.doSummaryLog(String.format("Starting SIP layer for %s", name));
	m_callback = callback;
	m_dialogCallbacks = new HashMap<String, IDialogMessageProcessor>();

	// Selects the implementation by path name before any stack is created from this factory.
	SipFactory sipFactory = getSipFactory("gov.nist");
	// A port failure is only logged, not thrown; in that case m_sipProvider stays unset, so the
	// provider-based methods need a successful start.
	if (startSipServices(sipFactory, name, proxy, sipPort)) {
	    m_log.doSummaryLog("SIP services successfuly started");
	} else {
	    m_log.doErrorLog("SIP services could not be started because of a port collision");
	}
    }

    /**
     * Starts SIP services
     * 
     * @param sipFactory
     * @param name
     * @param proxy
     * @param sipPort
     * @return true if a listening port was found and the stack was started
     * @throws TooManyListenersException
     * @throws SipException
     */
    private boolean startSipServices(SipFactory sipFactory, String name, String proxy, int sipPort) throws TooManyListenersException, SipException {
	boolean started = false;

	Properties properties = new Properties();
	properties.setProperty("javax.sip.STACK_NAME", name);
	properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "on");

	// Proxy and port are joined as host:port/UDP, e.g. proxy "pbx" with sipPort 5060 gives
	// "pbx:5060/UDP"; sipPort is used only here, not as the local port.
	properties.setProperty("javax.sip.OUTBOUND_PROXY", String.format("%s:%d/UDP", proxy, sipPort));

	SipStack sipStack = sipFactory.createSipStack(properties);

	ListeningPoint udp = null;
	// Listens on all local interfaces.
	String ip = "0.0.0.0";
	int port = 0;
	int attempts = 0;
	boolean portAssigned = false;
	DatagramSocket socket = null;

	// setting up a listening point (port)
	do {
	    port = NetworkUtilities.generateRandomPortNumber();
	    try {
		// Binding a plain socket probes whether the port is free; it is closed at once so the
		// stack can bind the same port next.
		socket = new DatagramSocket(port);
		socket.close();
		udp = sipStack.createListeningPoint(ip, port, "UDP");
		portAssigned = true;
		m_log.doSummaryLog(String.format("SIP layer started at port %d", port));
	    } catch (SocketException e) {
		m_log.doSummaryLog(String.format("Port %d is occupied, excp: %s", port, e.getMessage()));
	    } catch (InvalidArgumentException e) {
		m_log.doSummaryLog(String.format("Unable to create listening port, excp: %s", e.getMessage()));
	    }
	    attempts++;
	} while (!portAssigned && attempts < m_maxPortAttempts);

	if (portAssigned) {
	    // The provider needs the chosen listening point, and the listener must be attached before
	    // start so no early event is missed.
	    m_sipProvider = sipStack.createSipProvider(udp);
	    m_sipProvider.addSipListener(this);

	    sipStack.start();
	    started = true;
	}

	return started;
    }

    /**
     * Returns the SIP factory set to the given implementation path
     * 
     * @param type
     * @return SIP factory
     */
    private SipFactory getSipFactory(String type) {
	SipFactory sipFactory = SipFactory.getInstance();
	sipFactory.setPathName(type);

	return sipFactory;
    }

    public void processDialogTerminated(DialogTerminatedEvent evt) {
    }

    public void processIOException(IOExceptionEvent evt) {
    }

    public void processRequest(RequestEvent evt) {
	Request request = evt.getRequest();
	String method = request.getMethod();
	ServerTransaction serverTransaction = evt.getServerTransaction();

	// Dispatch compares the method string against the standard constants; anything not listed
	// falls to processUnknown.
	if (method.equals(Request.INVITE)) {
	    m_callback.processInvite(evt, serverTransaction);
	} else if (method.equals(Request.ACK)) {
	    m_callback.processAck(evt, serverTransaction);
	} else if (method.equals(Request.BYE)) {
	    // BYE goes first to the dialog handler registered for its Call-ID, then to the general
	    // callback, so both see the same server transaction.
	    processBye(evt, serverTransaction);
	    m_callback.processBye(evt, serverTransaction);
	} else if (method.equals(Request.CANCEL)) {
	    m_callback.processCancel(evt, serverTransaction);
	} else if (method.equals(Request.INFO)) {
	    m_callback.processInfo(evt, serverTransaction);
	} else if (method.equals(Request.MESSAGE)) {
	    m_callback.processMessage(evt, serverTransaction);
	} else if (method.equals(Request.UPDATE)) {
	    m_callback.processUpdate(evt, serverTransaction);
	} else if (method.equals(Request.NOTIFY)) {
	    m_callback.processNotify(evt, serverTransaction);
	} else {
	    // REGISTER, OPTIONS and every other method not matched above end up here.
	    m_log.doSummaryLog("Received " + method + " request");
	    m_callback.processUnknown(evt, serverTransaction);
	}
    }

    public void processResponse(ResponseEvent evt) {
	Response response = evt.getResponse();
	// The CSeq method tells which request this response answers, which decides the routing below.
	CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
	
	m_log.doDebugLog("Response received");
	m_log.doSummaryLog(response.toString());
	
	int status = response.getStatusCode();
	// Of the provisional responses only 180 Ringing and 183 Session Progress are forwarded; 100
	// Trying and others are just logged above.
	if (status >= 100 && status < 200) {
	    if (status == Response.RINGING) {
		processRinging(evt);
	    } else if (status == Response.SESSION_PROGRESS) {
		processSessionProgress(evt);
	    }
	} else if (status >= 200 && status < 300) {
	    // This check is separate from the chain below, so a 200 to INVITE reaches processInviteOK
	    // and then also the final else, which logs "Successful response to INVITE request".
	    if (cseq.getMethod().equals(Request.INVITE)) {
		processInviteOK(evt);
	    }
	    if (cseq.getMethod().equals(Request.BYE)) {
		m_log.doSummaryLog("Successfull response to a BYE request");
		processByeOK(evt);
	    } else if (cseq.getMethod().equals(Request.REGISTER)) {
		m_callback.processRegisterOK(evt);
	    } else {
		m_log.doSummaryLog("Successful response to " + cseq.getMethod() + " request");
	    }
	} else if (status >= 300 && status < 400) {
	    processRedirection(evt);
	} else if (status >= 400 && status < 500) {
	    m_log.doDebugLog("Client error");
	    // Only a 401 to REGISTER goes to the general callback; a 401 to any other request and
	    // every other 4xx go to the dialog handler by Call-ID.
	    if (status == Response.UNAUTHORIZED && cseq.getMethod().equals(Request.REGISTER)) {
		m_log.doSummaryLog("401 unauthorized");
		// create a new REGISTER request with authorization header
		m_callback.processUnauthorized(evt);
	    } else {
		processClientError(evt);
	    }
	} else if (status >= 500 && status < 607) {
	    processError(evt);
	}
    }

    public void processTimeout(TimeoutEvent evt) {
    }

    public void processTransactionTerminated(TransactionTerminatedEvent evt) {
    }

    /**
     * Sends given request in a new client transaction
     * 
     * @param request
     *            Request to be sent
     * @throws SipException
     */
    public void sendRequest(Request request) throws SipException {
	// Each request gets its own client transaction, whose responses come back through
	// processResponse.
	ClientTransaction clientTransaction = m_sipProvider.getNewClientTransaction(request);
	clientTransaction.sendRequest();
    }


    public SipProvider getSipProvider() {
	return m_sipProvider;
    }

    /**
     * Returns the port number this SIP layer listens at
     * @return listening port
     */
    public int getListeningPort(){
	// get the only one listening point
	return m_sipProvider.getListeningPoint("udp").getPort();
    }

    /**
     * Clears the dialog callbacks, deletes all listening points and then stops the SIP stack
     * @throws ObjectInUseException
     */
    public void stop() throws ObjectInUseException{
        // After stop the map reference is null, so addDialogCallback, removeDialogCallback and
        // response routing cannot be used again on this instance.
        m_dialogCallbacks.clear();
        m_dialogCallbacks = null;
    	SipStack sipStack = m_sipProvider.getSipStack();
    	ListeningPoint[] listeningPoints = m_sipProvider.getListeningPoints();
    	
    	if (listeningPoints != null) {
    	    for(int i = 0; i < listeningPoints.length; i++){
    		// Listening points are deleted before the stack is stopped.
    		sipStack.deleteListeningPoint(listeningPoints[i]);
    	    }
    	}
    	
    	sipStack.stop();
    }
    
    /**
     * One handler per Call-ID; adding again for the same Call-ID replaces the earlier one.
     */
    public void addDialogCallback(String callID, IDialogMessageProcessor callback){
        m_dialogCallbacks.put(callID, callback);
    }
    
    public void removeDialogCallback(String callID){
    	m_dialogCallbacks.remove(callID);
    }
    
    /**
     * Like the other routing helpers below, finds the dialog handler by the message's Call-ID and
     * does nothing when none is registered.
     */
    private void processRinging(ResponseEvent evt) {
		String callID = ((CallIdHeader) evt.getResponse().getHeader(CallIdHeader.NAME)).getCallId();
		
		IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
		if (callback != null) {
			callback.processRinging(evt);
		}
	}

	private void processSessionProgress(ResponseEvent evt) {
	    String callID = ((CallIdHeader) evt.getResponse().getHeader(CallIdHeader.NAME)).getCallId();
		
		IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
	    if(callback != null){
	    	callback.processSessionProgress(evt);
	    }
	}

	private void processInviteOK(ResponseEvent evt) {
	    String callID = ((CallIdHeader)evt.getResponse().getHeader(CallIdHeader.NAME)).getCallId();
		
	    IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
	    if(callback != null){
			callback.processInviteOK(evt);
	    }
	}

	private void processRedirection(ResponseEvent evt) {
	    String callID = ((CallIdHeader) evt.getResponse().getHeader(CallIdHeader.NAME)).getCallId();
	    IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
	    if (callback != null) {
		callback.processRedirection(evt);
	    }
	}

	private void processByeOK(ResponseEvent evt) {
	    String callID = ((CallIdHeader) evt.getResponse().getHeader(CallIdHeader.NAME)).getCallId();
	    
	    IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
	    if (callback != null) {
		callback.processByeOK(evt);
	    }
	}
	
	/**
	 * Called from processRequest before the general BYE callback; the transaction passed on may be
	 * null.
	 */
	private void processBye(RequestEvent evt, ServerTransaction st) {
	    String callID = ((CallIdHeader) evt.getRequest().getHeader(CallIdHeader.NAME)).getCallId();
	    
	    IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
	    if (callback != null) {
		callback.processBye(evt, st);
	    }
	}


	private void processClientError(ResponseEvent evt) {
	    String callID = ((CallIdHeader) evt.getResponse().getHeader(CallIdHeader.NAME)).getCallId();
	    
	    IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
	    if (callback != null) {
			callback.processClientError(evt);
	    }
	}

	private void processError(ResponseEvent evt) {
	    String callID = ((CallIdHeader) evt.getResponse().getHeader(CallIdHeader.NAME)).getCallId();
	    
	    IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
	    if (callback != null) {
		callback.processError(evt);
	    }
	}
}

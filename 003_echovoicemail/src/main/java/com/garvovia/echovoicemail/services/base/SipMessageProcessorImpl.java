/*
 * Base for the service's SIP request handlers: it builds the SIP layer with itself as callback,
 * keeps active calls in a map keyed by Call.computeKey, and answers the requests that need no
 * call-specific logic. INVITE, BYE and call end are left to subclasses, which use initCall to
 * store a new call, isReInvite to hand a repeated INVITE to the existing call, and
 * removeCallFromList to drop it. ACK starts a stored call, CANCEL cancels and removes it, and
 * dtmf-relay INFO bodies become digits for listeners registered under the same key. Registration
 * runs through a Registrator created in start, which also receives REGISTER 200 and 401 responses.
 */
package com.garvovia.echovoicemail.services.base;

import com.garvovia.echovoicemail.call.base.Call;
import com.garvovia.echovoicemail.call.processing.CallStatus;
import com.garvovia.echovoicemail.configuration.Settings;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.echovoicemail.configuration.settings.AccountSettings;
import com.garvovia.echovoicemail.core.ICallEndListener;
import com.garvovia.echovoicemail.core.ISipMessageProcessor;
import com.garvovia.echovoicemail.core.Registrator;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.echovoicemail.utilities.ITextToSpeechProcessor;
import com.garvovia.echovoicemail.utilities.TextToSpeechProcessor;
import com.garvovia.media.DtmfType;
import com.garvovia.shared.logs.ApplicationLogger;
import com.garvovia.shared.logs.LoggerHelper;
import com.garvovia.shared.logs.ServiceTypes;
import com.garvovia.shared.protocol.sip.MessageUtilities;
import com.sun.voip.DtmfListener;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.TooManyListenersException;

import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Implementation of operations with SIP protocol.
 * 
 * 
 */
public abstract class SipMessageProcessorImpl implements ISipMessageProcessor, ICallEndListener {
    /**
     * Logging instance
     */
    protected LoggerHelper m_log;

    protected AccountSettings m_configuration;
    protected String m_name;
    /**
     * Account name from the configuration, also the prefix of the stack name.
     */
    protected String m_targetLogName;

    protected String m_localIpAddress;

    /**
     * Incremented by initCall for each stored call; nothing in this class decrements it.
     */
    protected int m_numberOfCalls = 0;

    /**
     * SIP stack wrapper
     */
    protected SipLayer m_sipLayer;

    /**
     * SIP message utilities
     */
    protected MessageUtilities m_messageUtils;

    /**
     * Registrator
     */
    protected Registrator m_registrator;

    /**
     * List of calls - key is computed by Call.computeKey, value is instance of Call
     */
    protected HashMap<String, Call> m_callList;

    /**
     * DTMF listeners keyed like m_callList, so an INFO request finds the listener of the call it
     * belongs to.
     */
    protected HashMap<String, DtmfListener> m_dtmfListeners;

    /**
     * Text to speech processor
     */
    protected ITextToSpeechProcessor m_ttsProcessor;

    protected ServiceTypes m_serviceType;

    /**
     * Constructor for SIP processing class
     * 
     * @param uniqueId
     *            Number appended to the stack name.
     * @param configuration
     *            Account config.
     * @param localIp
     *            Local machine's IP address.
     * @param type
     *            Service type.
     * @throws TooManyListenersException
     * @throws SipException
     */
    public SipMessageProcessorImpl(int uniqueId, AccountSettings configuration, String localIp, ServiceTypes type) throws TooManyListenersException, SipException {
	m_configuration = configuration;
	m_serviceType = type;
	m_log = new LoggerHelper(ApplicationLogger.getInstance().getLogger(type));

	m_targetLogName = configuration.getName();
	// Stack name made of account name and id, e.g. account "main" with uniqueId 2 gives "main-2".
	m_name = String.format("%s-%d", m_targetLogName, uniqueId);

	m_localIpAddress = localIp;

	m_callList = new HashMap<String, Call>();
	m_dtmfListeners = new HashMap<String, DtmfListener>();
	
	// The SIP stack is started here and can deliver requests to this object before start() is
	// called; registration only begins in start().
	m_sipLayer = new SipLayer(m_name, configuration.getProxy(), configuration.getSipPort(), this, m_log);
	m_messageUtils = new MessageUtilities(SipFactory.getInstance(), "");

	m_ttsProcessor = new TextToSpeechProcessor(Settings.getInstance().getTextToSpeechDir(), m_log);
    }

    /**
     * Implementation of ISipMessageProcessor interface
     */

    @Override
    public abstract void processInvite(RequestEvent evt, ServerTransaction st);

    /**
     * Implementation of ICallEndListener interface method. Removes the call
     * from the execution list
     */
    @Override
    public abstract void endCall(String key);

    @Override
    public abstract void processBye(RequestEvent evt, ServerTransaction st);

    /**
     * Must run before REGISTER responses arrive or stop is called, since processRegisterOK,
     * processUnauthorized and stop all use m_registrator.
     */
    public void start() throws ParseException, InvalidArgumentException, SipException {
	m_registrator = new Registrator(m_configuration, m_localIpAddress, m_sipLayer, m_messageUtils, m_serviceType);
	m_registrator.start();
    }

    /**
     * Stops the text to speech processor, the registrator and the SIP layer
     * 
     * @throws Exception
     */
    public void stop() throws Exception {
    	// The SIP layer is stopped last, so the registrator stops while the layer it was given is
    	// still running.
    	m_ttsProcessor.stop();
        m_registrator.stop();
        m_sipLayer.stop();
    }

    /**
     * Process SIP CANCEL request
     */
    @Override
    public void processCancel(RequestEvent evt, ServerTransaction st) {
	m_log.doSummaryLog("Received cancel");

	Request request = evt.getRequest();
	String key = Call.computeKey(request);
	Call call = m_callList.get(key);

	if (call == null) {
	    m_log.doSummaryLog("No call found for CANCEL with key " + key);
	    return;
	}

	// The finally block removes the call even when cancelCall throws; the return inside catch
	// still runs it.
	try {
	    call.cancelCall(st, request);
	} catch (Exception e) {
	    m_log.doErrorLog("Error while processing a CANCEL request", e);
	    return;
	} finally {
	    m_callList.remove(key);
	    call = null;
	}
    }

    /**
     * Process SIP UPDATE request - answered with 200 OK
     */
    @Override
    public void processUpdate(RequestEvent evt, ServerTransaction serverTransaction) {
	m_log.doSummaryLog("Received UPDATE");
	Request request = evt.getRequest();
	m_log.doSummaryLog(request.toString());
	Response response = null;

	try {
	    response = m_messageUtils.createResponse(Response.OK, request);

	    // When the stack attached no server transaction, one is created from the request so the
	    // response can be sent.
	    if (serverTransaction == null) {
		serverTransaction = m_sipLayer.getSipProvider().getNewServerTransaction(request);
	    }
	    serverTransaction.sendResponse(response);
	    m_log.doSummaryLog("Response 200 OK was sent.");
	} catch (Exception e) {
	    m_log.doErrorLog("Error while sending 200 OK response", e);
	}
    }

    /**
     * Process SIP MESSAGE request - only logged
     */
    @Override
    public void processMessage(RequestEvent evt, ServerTransaction st) {
	m_log.doSummaryLog("Request of type MESSAGE received");
    }

    /**
     * Process SIP NOTIFY request - not used
     */
    @Override
    public void processNotify(RequestEvent evt, ServerTransaction st) {

    }

    private void processDtmfRelay(Request request) {
	ContentTypeHeader contentTypeHeader = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);

	// Only INFO bodies with subtype dtmf-relay, compared without case, are parsed; others get no
	// DTMF handling.
	if (contentTypeHeader != null && contentTypeHeader.getContentSubType().equalsIgnoreCase("dtmf-relay")) {
	    byte[] rawContent = request.getRawContent();
	    if (rawContent == null) {
		m_log.doSummaryLog("Empty dtmf-relay body");
		return;
	    }
	    String body = new String(rawContent);

	    int i = body.indexOf("Signal");
	    if (i < 0) {
		m_log.doSummaryLog("Invalid DTMF body");
		return;
	    }
	    // Skips "Signal" plus one separator character. For "Signal=5\r\nDuration=160\r\n": i=0,
	    // start=7, end=8, dtmf="5". Surrounding spaces are not trimmed.
	    int start = i + "Signal".length() + 1;
	    // The end is the first CRLF after "Signal"; a body without one, or an empty value, is
	    // rejected.
	    int end = body.indexOf("\r\n", i);
	    if (end < 0 || start > end) {
		m_log.doSummaryLog("Invalid DTMF body");
		return;
	    }
	    String dtmf = body.substring(start, end);

	    try {
		// Numeric codes 10 and 11 map to "*" and "#"; other numbers pass on as written, and a
		// non-numeric value such as "*" is logged by the catch and still passed on unchanged.
		if (Integer.valueOf(dtmf) == 10) {
		    dtmf = "*";
		} else if (Integer.valueOf(dtmf) == 11) {
		    dtmf = "#";
		}
	    } catch (NumberFormatException e) {
		m_log.doSummaryLog("Invalid DTMF prefix");
	    }

	    // The digit is delivered under the INFO request's call key; with no listener for that key
	    // it is dropped.
	    notifyDtmfListener(Call.computeKey(request), dtmf);
	}
    }

    /**
     * Process SIP INFO request - used only for DTMF tone detection (MIME type
     * dtmf-relay)
     */
    @Override
    public void processInfo(RequestEvent evt, ServerTransaction serverTransaction) {
	Request request = evt.getRequest();
	m_log.doSummaryLog(request.toString());

	// DTMF is handled before answering; 200 OK is sent whether or not the body held a digit.
	processDtmfRelay(request);

	Response response = null;

	try {
	    response = m_messageUtils.createResponse(Response.OK, request);

	    if (serverTransaction == null) {
		serverTransaction = m_sipLayer.getSipProvider().getNewServerTransaction(request);
	    }

	    serverTransaction.sendResponse(response);
	    m_log.doSummaryLog("Response 200 OK was sent.");
	} catch (Exception e) {
	    m_log.doErrorLog("Error while sending 200 OK response", e);
	}
    }

    /**
     * Process SIP ACK request - start the call
     */
    @Override
    public void processAck(RequestEvent evt, ServerTransaction st) {
	m_log.doSummaryLog("received ack\r\n" + evt.getRequest());

	Request request = evt.getRequest();
	String key = Call.computeKey(request);
	Call call = m_callList.get(key);

	if (call == null) {
	    m_log.doSummaryLog("No call found for ACK with key " + key);
	    return;
	}

	// Repeated ACKs for a call already in ACK_RECEIVED are ignored, so the call is started only
	// once.
	if (call.getStatus() != CallStatus.ACK_RECEIVED) {
	    call.setState(CallStatus.ACK_RECEIVED);

	    try {
		call.start();
	    } catch (IOException e) {
		m_log.doErrorLog("Error when starting the call", e);

		// A call that fails to start is ended and finished; it is removed from the list here only
		// when ending it also fails.
		try {
		    call.endCall();
		    call.finish();
		} catch (Exception e1) {
		    m_log.doErrorLog("Error while ending the call", e1);
		    m_callList.remove(key);
		    call = null;
		}
	    }
	}
    }

    /**
     * Process an unknown SIP request - send error response
     */
    @Override
    public void processUnknown(RequestEvent evt, ServerTransaction serverTransaction) {
	m_log.doSummaryLog("Received unknown method - could not be handled, sending error response");
	Request request = evt.getRequest();
	m_log.doSummaryLog(request.toString());
	Response response = null;

	try {
	    // Every method routed here gets 501 Not Implemented.
	    response = m_messageUtils.createResponse(Response.NOT_IMPLEMENTED, request);

	    if (serverTransaction == null) {
		serverTransaction = m_sipLayer.getSipProvider().getNewServerTransaction(request);
	    }
	    serverTransaction.sendResponse(response);
	    m_log.doSummaryLog("Response 501 NOT IMPLEMENTED was sent.");
	} catch (Exception e) {
	    m_log.doErrorLog("Error while sending 501 error response", e);
	}
    }

    /**
     * Process SIP 200 OK response to REGISTER - pass it to the registrator
     */
    @Override
    public void processRegisterOK(ResponseEvent evt) {
	m_registrator.processOKResponse(evt.getResponse());
    }

    /**
     * Process SIP 401 UNAUTHORIZED response - let the registrator create an
     * authorized REGISTER request
     */
    @Override
    public void processUnauthorized(ResponseEvent evt) {
	// The CSeq method is checked again, although the SIP layer routes only REGISTER 401s here.
	CSeqHeader cseq = (CSeqHeader) evt.getResponse().getHeader(CSeqHeader.NAME);
	if (cseq.getMethod().equals(Request.REGISTER)) {
	    try {
		// The challenge is answered with the request URI of the REGISTER that drew it, taken from
		// its client transaction.
		m_registrator.authenticate(evt.getResponse(), evt.getClientTransaction().getRequest().getRequestURI());
	    } catch (Exception e) {
		m_log.doErrorLog("Error while creating authorized REGISTER request", e);
	    }
	} else {
	    m_log.doErrorLog("What should not happen, happened");
	}
    }

    public void addDtmfListener(String key, DtmfListener listener) {
	m_dtmfListeners.put(key, listener);
    }

    public void removeDtmfListener(String key) {
	m_dtmfListeners.remove(key);
    }

    protected void notifyDtmfListener(String key, String dtmf) {
	DtmfListener listener = m_dtmfListeners.get(key);
	if (listener != null) {
	    listener.dtmfDetected(dtmf, DtmfType.SIP_INFO);
	}
    }

    /**
     * The call is stored and counted only when the profile is present and initialize succeeds; a
     * null profile or an IOException declines the call, and any other exception finishes it
     * instead.
     */
    protected void initCall(Profile profile, Call call) {
	if (profile != null) {
	    try {
		// Initialize the call - set media manager. Call can be stored
		// and run.
		call.initialize();

		String key = call.getKey();
		m_log.doSummaryLog("Call will be stored with key " + key);

		m_callList.put(key, call);
		m_numberOfCalls++;
	    } catch (IOException e) {
		m_log.doErrorLog("Error while initializing the media manager", e);

		try {
		    call.declineCall();
		} catch (Exception e1) {
		    m_log.doErrorLog("An error while declining the call occurred", e1);
		}
	    } catch (Exception e) {
		m_log.doErrorLog("Error while creating 200 OK after INVITE", e);
		call.finish();
	    }
	} else {
	    try {
		call.declineCall();
	    } catch (Exception e) {
		m_log.doErrorLog("Error while creating 486 Busy Here after INVITE", e);
	    }
	}
    }

    /**
     * Besides the check, this forwards the request to the existing call's processReInvite; it
     * returns true only when a call exists for the key and that handling does not throw.
     */
    protected boolean isReInvite(ServerTransaction st, Request request) {
	boolean isReinvite = false;

	if (m_callList.containsKey(Call.computeKey(request))) {
	    try {
		Call call = m_callList.get(Call.computeKey(request));
		call.processReInvite(st, request);
		isReinvite = true;
	    } catch (Exception e) {
		m_log.doErrorLog("Unable to find out if the request is reinvite or not", e);
	    }
	}

	return isReinvite;
    }

    /**
     * Removes by the call's own key, then logs how many calls remain.
     */
    protected void removeCallFromList(Call call) {
	m_callList.remove(call.getKey());

	m_log.doSummaryLog("in the list are " + m_callList.size() + " calls");
    }
}

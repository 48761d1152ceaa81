/*
 * Runs a NIST JAIN-SIP stack on a randomly chosen local UDP port, sends requests through it and
 * routes whatever arrives. Incoming requests are dispatched by method to the ISipMessageProcessor
 * given to the constructor. Responses are sorted by status class, and most go to the
 * IDialogMessageProcessor registered under their Call-ID through addDialogCallback. REGISTER
 * success and REGISTER 401 go to the general processor instead. An incoming BYE reaches the dialog
 * callback first and the general processor second.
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

public class SipLayer implements SipListener
{
	private LoggerHelper m_log;
	
	private SipProvider m_sipProvider;
	
	private ISipMessageProcessor m_callback;
	
	/**
	 * Upper bound on random ports tried at startup before giving up.
	 */
	private final int m_maxPortAttempts = 1000;
	
	/**
	 * Dialog callbacks keyed by Call-ID value; the lookup helpers silently drop any event whose
	 * Call-ID is not registered. stop() sets this to null, so add or remove after stop throws
	 * NullPointerException.
	 */
	private HashMap<String, IDialogMessageProcessor> m_dialogCallbacks;
	
	public SipLayer(String name, String proxy, int sipPort, ISipMessageProcessor callback, LoggerHelper log) throws TooManyListenersException, SipException
	{
		m_log = log;
		
		m_log.doSummaryLog(String.format("Starting SIP layer for %s", name));
		
		m_callback = callback;
		
		m_dialogCallbacks = new HashMap<String, IDialogMessageProcessor>();
		
		// The "gov.nist" path name makes SipFactory load the NIST implementation classes.
		SipFactory sipFactory = getSipFactory("gov.nist");
		
		// A failed port search is only logged; the object is still built without a provider, and
		// sendRequest, getListeningPort and stop then throw NullPointerException.
		if (startSipServices(sipFactory, name, proxy, sipPort) == true)
		{
			m_log.doSummaryLog("SIP services successfuly started");
		}
		else
		{
			m_log.doErrorLog("SIP services could not be started because of a port collision");
		}
	}
	
	private boolean startSipServices(SipFactory sipFactory, String name, String proxy, int sipPort) throws TooManyListenersException, SipException
	{
		boolean started = false;
		
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", name);
		properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "on");
		// All outgoing requests go through the proxy at the configured SIP port, e.g. proxy "pbx"
		// with port 5060 gives "pbx:5060/UDP"; the local port is chosen separately below.
		properties.setProperty("javax.sip.OUTBOUND_PROXY", String.format("%s:%d/UDP", proxy, sipPort));
		
	    SipStack sipStack = sipFactory.createSipStack(properties);
	    
	    ListeningPoint udp = null;
	    String ip = "0.0.0.0";
	    int port = 0;
	    int attempts = 0;
	    boolean portAssigned = false;
	    DatagramSocket socket = null;
	    
	    do
	    {
	    	// Each pass tries one random port: opening and at once closing a DatagramSocket checks
	    	// that it is free before the stack binds it on all interfaces.
	    	port = NetworkUtilities.generateRandomPortNumber();
	    	
	    	try
	    	{
		    	socket = new DatagramSocket(port);
		    	socket.close();
		    	
		    	udp = sipStack.createListeningPoint(ip, port, "UDP");
		    	
		    	portAssigned = true;
		    	
		    	m_log.doSummaryLog(String.format("SIP layer started at port %d", port));
	    	}
	    	catch (SocketException e)
	    	{
	    		m_log.doSummaryLog(String.format("Port %d is occupied, excp: %s", port, e.getMessage()));
	    	}
	    	catch (InvalidArgumentException e)
	    	{
	    		m_log.doSummaryLog(String.format("Unable to create listening port, excp: %s", e.getMessage()));
	    	}
	    	
	    	++attempts;
	    } while ((portAssigned != true) && (attempts < m_maxPortAttempts));
	    
	    // The listener is attached before the stack starts, so events from the moment it starts
	    // reach processRequest and processResponse.
	    if (portAssigned == true)
	    {
	    	m_sipProvider = sipStack.createSipProvider(udp);
	    	m_sipProvider.addSipListener(this);
	    	
		    sipStack.start();
		      
		    started = true;
	    }
	    
	    return started;
	}
	
	private SipFactory getSipFactory(String type)
	{
	    SipFactory sipFactory = SipFactory.getInstance();
	    sipFactory.setPathName(type);
	    
	    return sipFactory;
	}
	
	/**
	 * Required by SipListener; dialog termination, I/O errors, timeouts and transaction ends are
	 * all ignored.
	 */
	public void processDialogTerminated(DialogTerminatedEvent evt) {}

	public void processIOException(IOExceptionEvent evt) {}

	public void processRequest(RequestEvent evt)
	{
		Request request = evt.getRequest();
		String method = request.getMethod();
		ServerTransaction serverTransaction = evt.getServerTransaction();
		
		// Methods are matched case-sensitively, and anything not listed, such as OPTIONS, is only
		// logged.
		if (method.equals("INVITE") == true)
		{
			m_callback.processInvite(evt, serverTransaction);
		}
		else if (method.equals("ACK") == true)
		{
			m_callback.processAck(evt, serverTransaction);
		}
		else if (method.equals("BYE") == true)
		{
			// The dialog callback sees the BYE before the general processor does.
			processBye(evt, serverTransaction);
			m_callback.processBye(evt, serverTransaction);
		}
		else if (method.equals("CANCEL") == true)
		{
			m_callback.processCancel(evt, serverTransaction);
		}
		else if (method.equals("NOTIFY") == true)
		{
			m_callback.processNotify(evt, serverTransaction);
		}
		else if (method.equals("INFO") == true)
		{
			m_callback.processInfo(evt, serverTransaction);
		}
		else if (method.equals("MESSAGE") == true)
		{
			m_callback.processMessage(evt, serverTransaction);
		}
		else
		{
			m_log.doSummaryLog("Received " + method + " request, ignoring it");
		}
	}

	public void processResponse(ResponseEvent evt)
	{
		Response response = evt.getResponse();
		CSeqHeader cseq = (CSeqHeader) response.getHeader("CSeq");
		
		m_log.doDebugLog("Response received");
		m_log.doSummaryLog(response.toString());
		
		int status = response.getStatusCode();
		// 1xx codes other than 180 Ringing and 183 Session Progress, e.g. 100 Trying, are dropped
		// here.
		if (status >= 100 && status < 200)
		{
			if (status == Response.RINGING)
			{
				processRinging(evt);
			}
			else if (status == Response.SESSION_PROGRESS)
			{
				processSessionProgress(evt);
			}
		}
		else if (status >= 200 && status < 300)
		{	
			// This check sits outside the if-else chain below, so a 2xx to INVITE is dispatched
			// and then also logged by that chain's last branch.
			if (cseq.getMethod().equals("INVITE") == true)
			{
				processInviteOK(evt);
			}
			
			if (cseq.getMethod().equals("BYE") == true)
			{
				m_log.doSummaryLog("Successfull response to a BYE request");
				processByeOK(evt);
			}
			else if (cseq.getMethod().equals("REGISTER") == true)
			{
				m_callback.processRegisterOK(evt);
			}
			else
			{
				m_log.doSummaryLog("Successful response to " + cseq.getMethod() + " request");
			}
		}
		else if (status >= 300 && status < 400)
		{
			processRedirection(evt);
		}
		else if (status >= 400 && status < 500)
		{
			m_log.doDebugLog("Client error");
			
			// Only a 401 to REGISTER goes to the general processor; a 401 to INVITE and every
			// other 4xx go to the dialog callback.
			if ((status == Response.UNAUTHORIZED) && (cseq.getMethod().equals("REGISTER")))
			{
				m_log.doSummaryLog("401 unauthorized");
				m_callback.processUnauthorized(evt);
			}
			else
			{
				processClientError(evt);
			}
		}
		else if (status >= 500 && status < 607)
		{
			processError(evt);
		}
	}

	public void processTimeout(TimeoutEvent evt) {}

	public void processTransactionTerminated(TransactionTerminatedEvent evt) {}
	
	/**
	 * Each request gets a new client transaction, and its responses come back through
	 * processResponse.
	 */
	public void sendRequest(Request request) throws SipException
	{
		ClientTransaction clientTransaction = m_sipProvider.getNewClientTransaction(request);
		clientTransaction.sendRequest();
	}
	
	public SipProvider getSipProvider()
	{
		return m_sipProvider;
	}
	
	public int getListeningPort()
	{
		return m_sipProvider.getListeningPoint("udp").getPort();
	}
	
	/**
	 * Drops the dialog map first, then deletes every listening point and stops the stack.
	 */
	public void stop() throws ObjectInUseException
	{
		m_dialogCallbacks.clear();
		m_dialogCallbacks = null;
		
		SipStack sipStack = m_sipProvider.getSipStack();
		
		ListeningPoint[] listeningPoints = m_sipProvider.getListeningPoints();
		if (listeningPoints != null)
		{
			for (int i = 0; i < listeningPoints.length; ++i)
			{
				sipStack.deleteListeningPoint(listeningPoints[i]);
			}
		}
		
		sipStack.stop();
	}

	/**
	 * Register before sending the dialog's INVITE so its first response finds the callback;
	 * registering the same Call-ID again replaces the earlier callback.
	 */
	public void addDialogCallback(String callID, IDialogMessageProcessor callback)
	{
		m_dialogCallbacks.put(callID, callback);
	}
	
	public void removeDialogCallback(String callID)
	{
		m_dialogCallbacks.remove(callID);
	}
	
	/**
	 * Reads the response's Call-ID header and forwards to that dialog's callback; the helpers
	 * below follow the same pattern for their events.
	 */
	private void processRinging(ResponseEvent evt)
	{
		String callID = ((CallIdHeader) evt.getResponse().getHeader("Call-ID")).getCallId();
		
		IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
		
		if (callback != null)
		{
			callback.processRinging(evt);
		}
	}
	
	private void processSessionProgress(ResponseEvent evt)
	{
		String callID = ((CallIdHeader) evt.getResponse().getHeader("Call-ID")).getCallId();
		
		IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
		
		if (callback != null)
		{
			callback.processSessionProgress(evt);
		}
	}
	
	private void processInviteOK(ResponseEvent evt)
	{
		String callID = ((CallIdHeader) evt.getResponse().getHeader("Call-ID")).getCallId();
		
		IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
		
		if (callback != null)
		{
			callback.processInviteOK(evt);
		}
	}
	
	private void processRedirection(ResponseEvent evt)
	{
		String callID = ((CallIdHeader) evt.getResponse().getHeader("Call-ID")).getCallId();
		
		IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
		
		if (callback != null)
		{
			callback.processRedirection(evt);
		}
	}
	
	private void processByeOK(ResponseEvent evt)
	{
		String callID = ((CallIdHeader) evt.getResponse().getHeader("Call-ID")).getCallId();
		
		IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
		
		if (callback != null)
		{
			callback.processByeOK(evt);
		}
	}
	
	/**
	 * This one reads the Call-ID from the incoming request and passes the server transaction on
	 * for the reply.
	 */
	private void processBye(RequestEvent evt, ServerTransaction st)
	{
		String callID = ((CallIdHeader) evt.getRequest().getHeader("Call-ID")).getCallId();
		
		IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
		
		if (callback != null)
		{
			callback.processBye(evt, st);
		}
	}
	
	private void processClientError(ResponseEvent evt)
	{
		String callID = ((CallIdHeader) evt.getResponse().getHeader("Call-ID")).getCallId();
		
		IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
		
		if (callback != null)
		{
			callback.processClientError(evt);
		}
	}
	
	private void processError(ResponseEvent evt)
	{
		String callID = ((CallIdHeader) evt.getResponse().getHeader("Call-ID")).getCallId();
		
		IDialogMessageProcessor callback = m_dialogCallbacks.get(callID);
		
		if (callback != null)
		{
			callback.processError(evt);
		}
	}
}

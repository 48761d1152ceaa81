/*
 * Base SIP request handler. It owns a SipLayer built with this object, a MessageUtilities for
 * building messages, a Registrator, and a table of active calls keyed by Call.computeKey of a
 * request. Subclasses decide how INVITE, BYE and call-time expiry are handled. This class routes
 * CANCEL, ACK, re-INVITE, REGISTER 200 OK and REGISTER challenge responses to the matching Call or
 * to the Registrator. A call enters the table only through initCall after it initializes, and
 * later requests look it up by key. start must run before stop and before any REGISTER response is
 * processed, because the Registrator is created there.
 */
package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.call.Call;
import com.garvovia.echovoicemail.call.CallStatus;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.Profile;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.TooManyListenersException;

import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Request;

import org.apache.log4j.Logger;

/**
 * Implements CallTimeListener so a call can report its time limit through processCallTimeExceeded.
 * VoiceMail looks up the given key in callList.
 */
public abstract class SipMessageProcessorImpl implements ISipMessageProcessor, CallTimeListener {

    protected Logger log = Logger.getLogger(SipMessageProcessorImpl.class);

    protected Configuration configuration;

    protected String name;

    /**
     * Contains the local ip address of the server.
     */
    protected String localIpAddress;

    /**
     * Keeps the number of all calls that were received during application
     * runtime.
     */
    protected int numberOfCalls = 0;

    /**
     * Is responsible for sending requests and responses and receiving incoming
     * SIP messages.
     */
    protected SipLayer sipLayer;

    protected MessageUtilities messageUtils;

    /**
     * Stays null until start runs. processRegisterOK, processUnauthorized and stop all dereference
     * it.
     */
    protected Registrator registrator;

    /**
     * List where all call modules are stored - contains string (call_id) and
     * call implementation.
     */
    protected HashMap<String, Call> callList;

    public SipMessageProcessorImpl(Configuration configuration, String localIp)
            throws TooManyListenersException, SipException {
        this.configuration = configuration;
        this.name = configuration.getValue("name");
        this.localIpAddress = localIp;
        this.callList = new HashMap<String, Call>();

        // The stack is created with the proxy from configuration, before any registration. start
        // then registers through it.
        this.sipLayer = new SipLayer(this.name, configuration.getValue("proxy"), this);
        this.messageUtils = new MessageUtilities();
    }

    public abstract void processInvite(RequestEvent evt, ServerTransaction st);

    public abstract void processCallTimeExceeded(String key);

    /**
     * Processes BYE requests
     * 
     * @param evt
     *            RequestEvent
     * @param st
     *            ServerTransaction
     */
    public abstract void processBye(RequestEvent evt, ServerTransaction st);

    /**
     * Registers at the SIP registrar.
     */
    public void start() throws ParseException, InvalidArgumentException, SipException {
        // Each start builds a new Registrator, which takes a fresh Call-ID and a random starting
        // CSeq.
        registrator = new Registrator(configuration, localIpAddress, sipLayer, messageUtils);
        registrator.start();
    }

    /**
     * Deregisters and stops the SIP stack.
     */
    public void stop() throws ParseException, InvalidArgumentException, SipException {
        // Deregistration runs before the stack stops so that the expiry-0 REGISTER can still be
        // sent.
        registrator.stop();
        sipLayer.stop();
    }

    /**
     * Processes an asynchronously reported CANCEL request. The corresponding
     * call is cancelled and removed from the call list.
     */
    public void processCancel(RequestEvent evt, ServerTransaction st) {
        log.debug("Received cancel");
        Request request = evt.getRequest();
        // The CANCEL is matched to its call by the key computed from the request itself. An
        // unknown key is only logged.
        String key = Call.computeKey(request);
        Call call = callList.get(key);
        if (call == null) {
            log.debug("No call found for CANCEL with key " + key);
            return;
        }
        try {
            call.cancelCall(st, request);
        } catch (SipException e) {
            log.error("Error while processing a CANCEL request", e);
        } catch (InvalidArgumentException e) {
            log.error("Error while processing a CANCEL request", e);
        } catch (ParseException e) {
            log.error("Error while processing a CANCEL request", e);
        } finally {
            // The finally block removes the entry even when cancelCall throws, so a CANCEL for a
            // known call always ends its tracking.
            callList.remove(key);
            call = null;
        }
    }

    /**
     * NOTIFY and INFO are accepted and ignored, and no response is sent from here.
     */
    public void processNotify(RequestEvent evt, ServerTransaction st) {

    }

    public void processInfo(RequestEvent evt, ServerTransaction st) {

    }

    /**
     * Process an asynchronously reported ACK. The corresponding two-way call
     * should be informed that the call has now been acknowledged by the remote
     * party and that the call is now fully connected.
     */
    public void processAck(RequestEvent evt, ServerTransaction st) {
        log.debug("received ack\n" + evt.getRequest());

        Request request = evt.getRequest();
        String key = Call.computeKey(request);
        Call call = callList.get(key);
        if (call == null) {
            log.debug("No call found for ACK with key " + key);
            return;
        }
        // A repeated ACK for a call already marked ACK_RECEIVED returns early, so streaming is not
        // started a second time.
        if (call.getStatus() == CallStatus.ACK_RECEIVED)
            return;

        call.setState(CallStatus.ACK_RECEIVED);

        try {
            call.start();
        } catch (IOException e) {
            log.error("Error when starting streaming", e);
            // If streaming cannot start, the call is ended and finished. If that cleanup throws as
            // well, the entry is also dropped from callList.
            try {
                call.endCall();
                call.finish();
            } catch (Exception e1) {
                log.error("Error while ending the call", e1);
                callList.remove(key);
                call = null;
            }
        }
    }

    public void processRegisterOK(ResponseEvent evt) {
        registrator.processOKResponse(evt.getResponse());
    }

    public void processUnauthorized(ResponseEvent evt) {
        CSeqHeader cseq = (CSeqHeader) evt.getResponse().getHeader("CSeq");

        // Only challenges to REGISTER are answered; a challenge to any other method is ignored.
        // The digest uses the request URI of the client transaction that was challenged.
        if (cseq.getMethod().equals("REGISTER")) {
            try {
                registrator.authenticate(evt.getResponse(), evt.getClientTransaction().getRequest().getRequestURI());
            } catch (ParseException e) {
                log.error("Error while creating authorized REGISTER request", e);
            } catch (InvalidArgumentException e) {
                log.error("Error while creating authorized REGISTER request", e);
            }
        }
    }

    /**
     * The profile decides between accepting and declining. With a profile, the call is initialized
     * and, on success, stored under call.getKey() and counted. Any exception leaves the call out
     * of callList: an IOException declines it, while parse, SIP or argument errors finish it.
     * Without a profile, declineCall runs, which the log messages describe as 486 Busy Here.
     */
    protected void initCall(Profile profile, Call call) {
        // the incoming call corresponds to some profile previously defined
        if (profile != null) {
            try {
                call.initialize();
            } catch (IOException e) {
                log.error("Error while initializing the media manager", e);
                try {
                    call.declineCall();
                } catch (Exception e1) {
                    log.error("An error while declining the call occurred", e1);
                }
                call = null;
                return;
            } catch (ParseException e) {
                log.error("Error while creating 200 OK after INVITE", e);
                try {
                    call.finish();
                } catch (IOException e1) {
                    log.error("Error when stopping media manager", e1);
                }
                call = null;
                return;
            } catch (SipException e) {
                log.error("Error while sending 200 OK after INVITE", e);
                try {
                    call.finish();
                } catch (IOException e1) {
                    log.error("Error when stopping media manager", e1);
                }
                call = null;
                return;
            } catch (InvalidArgumentException e) {
                log.error("Error while creating 200 OK after INVITE", e);
                try {
                    call.finish();
                } catch (IOException e1) {
                    log.error("Error while stopping media manager", e1);
                }
                call = null;
                return;
            }

            String key = call.getKey();
            log.debug("Call will be stored with key " + key);
            callList.put(key, call);

            // Counts only calls that initialized and were stored, not declined or failed ones.
            numberOfCalls++;
        }

        // the caller has no profile in the configuration - the call is declined
        else {
            try {
                call.declineCall();
            } catch (ParseException e) {
                log.error("Error while creating 486 Busy Here after INVITE", e);
                call = null;
                return;
            } catch (SipException e) {
                log.error("Error while sending 486 Busy Here after INVITE", e);
                call = null;
                return;
            } catch (InvalidArgumentException e) {
                log.error("Error while creating 486 Busy Here after INVITE", e);
                call = null;
                return;
            }
        }
    }

    /**
     * Checks whether the incoming message is just re-INVITE. If it is generates
     * continuation for this reINVITE.
     * 
     * @return true if this is really a re-INVITE
     */
    protected boolean checkForReInvite(ServerTransaction st, Request request) {
        // An INVITE whose key matches an active call is treated as a re-INVITE and handed to that
        // call.
        if (callList.containsKey(Call.computeKey(request))) {
            Call c = callList.get(Call.computeKey(request));
            try {
                c.processReInvite(st, request);
                return true;
            } catch (ParseException e) {
                // An error returns false. In VoiceMail.processInvite, false lets the request go on
                // to be handled as a new INVITE with a new call.
                e.printStackTrace();
                return false;
            } catch (SipException e) {
                e.printStackTrace();
                return false;
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
                return false;
            }
        } else
            return false;
    }

}

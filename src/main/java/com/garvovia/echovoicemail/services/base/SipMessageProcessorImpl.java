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
import com.garvovia.shared.utilities.ThreadUtils;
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
 * Implementation of methods that are shared between service classes
 */
public abstract class SipMessageProcessorImpl  implements ISipMessageProcessor,ICallEndListener {
    //General
    protected LoggerHelper m_log;
    protected  AccountSettings m_configuration;
    protected String m_name;
    protected String m_targetLogName;
    protected String m_localIpAddress;
    protected int m_numberOfCalls=0;

    protected SipLayer m_sipLayer;
    protected MessageUtilities m_messageUtils;
    protected Registrator m_registrator;

    /**
     * Keyed by Call.computeKey(request), so every in-dialog request (ACK, BYE, CANCEL, INFO,
     * re-INVITE) finds the same call.
     */
    protected HashMap<String,Call> m_callList;
    /**
     * notifyDtmfListener looks up Call.computeKey(request), so callers of addDtmfListener must use
     * that same key.
     */
    protected HashMap<String,DtmfListener> m_dtmfListeners;
    protected ITextToSpeechProcessor m_ttsProcessor;
    protected ServiceTypes m_serviceType;
    public SipMessageProcessorImpl(int uniqueId,AccountSettings configuration,String localIp,ServiceTypes type) throws TooManyListenersException, SipException {
        m_configuration=configuration;
        m_serviceType=type;

        m_log=new LoggerHelper(ApplicationLogger.getInstance().getLogger(type));

        m_targetLogName=configuration.getName();
        // Gives each instance its own name, e.g. account "sales" with uniqueId 3 gives "sales-3".
        // m_targetLogName keeps the bare account name.
        m_name=String.format("%s-%d",m_targetLogName,uniqueId);

        m_localIpAddress=localIp;

        m_callList=new HashMap<>();
        m_dtmfListeners=new HashMap<>();

        //Initialize the SIP layer
        m_sipLayer=new SipLayer(m_name,configuration.getProxy(),configuration.getSipPort(),this,m_log);

        m_messageUtils=new MessageUtilities(SipFactory.getInstance(),"");

        m_ttsProcessor=new TextToSpeechProcessor(Settings.getInstance().getTextToSpeechDir(),m_log);
    }

    /**
     * Method for processing incoming INVITE request
     * @param evt interface containing all required variables
     */
    @Override
    public abstract void processInvite(RequestEvent evt, ServerTransaction serverTransaction) ;

    /**
     * Method used for ending the call
     * @param callId SIP Call id
     */
    @Override
    public abstract void endCall(String callId);

    /**
     * Method used for processing incoming BYE request
     * @param evt request interface
     * @param st server transaction interface
     */
    @Override
    public abstract void processBye(RequestEvent evt, ServerTransaction st);


    /**
     * Starts service operations (e.g. registration)
     * @throws ParseException
     * @throws InvalidArgumentException
     * @throws SipException
     */
    public void start() throws ParseException, InvalidArgumentException, SipException {
        // The registrator is created here, not in the constructor. start must run before any
        // REGISTER response reaches processRegisterOK or processUnauthorized.
        m_registrator=new Registrator(m_configuration,m_localIpAddress,m_sipLayer,m_messageUtils,m_serviceType);
        m_registrator.start();
    }

    /**
     * The SIP layer stops last because the registrator was built on it and may still use it while
     * stopping.
     */
    public void stop() throws Exception {
        m_ttsProcessor.stop();
        m_registrator.stop();
        // Gives the registrar time to challenge the de-registration and the registrator to answer.
        ThreadUtils.safeThreadSleep(500);
        m_sipLayer.stop();
    }


    /**
     * Method for processing CANCEL request
     * @param evt request wrapper
     * @param st server transaction
     */
    @Override
    public void processCancel(RequestEvent evt, ServerTransaction st) {
        m_log.doSummaryLog("Received cancel");
        Request request = evt.getRequest();

        String key=Call.computeKey(request);
        Call call=m_callList.get(key);
        if (call == null) {
            m_log.doSummaryLog("No call found for CANCEL request with key " + key);
            return;
        }

        try {
            call.cancelCall(st,request);
        } catch (Exception e) {
            m_log.doErrorLog("Error while processing a CANCEL request",e);
        }
        finally {
            // The call is removed even when cancelCall throws. It does not go through finish.
            m_callList.remove(key);
            call=null;
        }
    }

    @Override
    public void processMessage(RequestEvent evt, ServerTransaction st) {
        // MESSAGE requests are only logged; no response is sent.
        m_log.doSummaryLog("Request of type MESSAGE received");
    }

    @Override
    public void processNotify(RequestEvent evt, ServerTransaction st) {

    }

    /**
     * Method for processing DTMF info package (dtmf-relay)
     * @param request SIP request
     */
    private void processDtmfRelay(Request request){
        // Expects a dtmf-relay body such as "Signal=5\r\nDuration=160\r\n". Other content types
        // are ignored.
        ContentTypeHeader contentTypeHeader=(ContentTypeHeader)request.getHeader(ContentTypeHeader.NAME);
        if(contentTypeHeader!=null && "dtmf-relay".equalsIgnoreCase(contentTypeHeader.getContentSubType())) {
            byte[] rawContent=request.getRawContent();
            if(rawContent==null) {
                this.m_log.doSummaryLog("Empty DTMF relay body");
                return;
            }
            String body=new String(rawContent);
            String prefix="Signal";
            int i=body.indexOf(prefix);
            // Skips "Signal" plus one separator character. In the example, i=0, start=7 and end=8,
            // so dtmf is "5".
            int start=i + prefix.length() + 1;
            int end=i < 0 ? -1 : body.indexOf("\r\n",i);
            // Rejects a body with no "Signal" and one with no CRLF after it (end is -1). It also
            // rejects one where the line ends before the value starts.
            if(i < 0 || end < start) {
                this.m_log.doSummaryLog("Invalid DTMF relay body");
                return;
            }
            String dtmf= body.substring(start, end);
            try
            {
                // Codes 10 and 11 become "*" and "#". A non-numeric value only logs and is still
                // passed on unchanged.
                if(Integer.valueOf(dtmf)==10){
                    dtmf="*";
                }
                else if(Integer.valueOf(dtmf)==11){
                    dtmf="#";
                }
            }
            catch(NumberFormatException nfe){
                this.m_log.doSummaryLog("Invalid DTMF prefix");
            }

            notifyDtmfListener(Call.computeKey(request),dtmf);
        }
    }

    @Override
    public void processInfo(RequestEvent evt, ServerTransaction serverTransaction) {
        // Every INFO gets 200 OK, whether or not its body held a usable DTMF.
        Request request = evt.getRequest();

        m_log.doSummaryLog(request.toString());
        processDtmfRelay(request);
        Response response = null;
        try {
            // Reply with OK
            response = m_messageUtils.createResponse(Response.OK, request);
            // Creates a server transaction when the stack delivered the request without one.
            if (serverTransaction == null) {
                serverTransaction = m_sipLayer.getSipProvider().getNewServerTransaction(request);
            }
            serverTransaction.sendResponse(response);

            m_log.doSummaryLog("Response 200 OK was sent.");
        } catch (Exception e) {
            m_log.doErrorLog("Error while sending 200 OK response",e);
        }


    }

    /**
     * Method for processing ACK request
     * @param evt request wrapper
     * @param st server transaction
     */
    @Override
    public void processAck(RequestEvent evt, ServerTransaction st)   {
        m_log.doSummaryLog("received ack\r\n"+ evt.getRequest());
        Request request=evt.getRequest();
        String key=Call.computeKey(request);
        Call call=m_callList.get(key);
        if (call == null) {
            m_log.doSummaryLog("No call found for ACK request with key " + key);
            return;
        }

        /*TODO potrebno preveriti ali je ACK uspesno prosel, ce ni potrebno zakljuciti klic*/
        if(call.getStatus()!=CallStatus.ACK_RECEIVED) {
            call.setState(CallStatus.ACK_RECEIVED);
            try {
                call.start();
            } catch (IOException e) {
                m_log.doErrorLog("Error when starting the call",e);
                // If start fails, the call is ended and finished. It is dropped from the list here
                // only when that cleanup throws too.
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
     * Callback for the successful registration
     * @param evt response wrapper
     */
    @Override
    public void processRegisterOK(ResponseEvent evt) {
        m_registrator.processOKResponse(evt.getResponse());
    }

    /**
     * Used when proxy requires registrar to be authenticated
     * @param evt response wrapper interface
     */
    @Override
    public void processUnauthorized(ResponseEvent evt){
        CSeqHeader cseq=(CSeqHeader)evt.getResponse().getHeader(CSeqHeader.NAME);
        // Only REGISTER challenges are answered, reusing the request URI of the challenged
        // request. A challenge for any other method is only logged.
        if(cseq.getMethod().equals(Request.REGISTER)) {
            try {
                m_registrator.authenticate(evt.getResponse(),evt.getClientTransaction().getRequest().getRequestURI());
            }
            catch(Exception e) {
                m_log.doErrorLog("Error while creating authorized REGISTER request",e);
            }
        }
        else {
            m_log.doErrorLog("What should not happen, happened");
        }
	}

    /**
     * Adds DTMF listener
     * @param callID Id of the call where listener should be added
     * @param dtmfListener DTMF listener
     */
    public void addDtmfListener(String callID,DtmfListener dtmfListener){
        m_dtmfListeners.put(callID,dtmfListener);
    }

    /**
     * Removes DTMF listener
     * @param callID ID of the call
     */
    public void removeDtmfListener(String callID){
        m_dtmfListeners.remove(callID);
    }

    /**
     * Notify listener about new DTMF detected
     * @param callID id of the call where DTMF is detected
     * @param dtmf dtmf string
     */
    protected void notifyDtmfListener(String callID,String dtmf){
        DtmfListener listener=m_dtmfListeners.get(callID);

        if(listener!=null){
            listener.dtmfDetected(dtmf, DtmfType.SIP_INFO);
        }
    }

    /**
     * Starts the call after successful INVITE processing
     * @param profile profile that should be used
     * @param call instance of call
     */
    protected void initCall(Profile profile,Call call){
        // The call enters the list only after initialize succeeds. An IOException declines the
        // call. Any other exception finishes it without a decline. A null profile declines it,
        // logged as 486 Busy Here.
        if(profile!=null) {
            try {
                call.initialize();
                String key=call.getKey();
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
        }
        else {
            try {
                call.declineCall();
            } catch (Exception e) {
                m_log.doErrorLog("Error while creating 486 Busy Here after INVITE", e);
            }
        }
    }

    /**
     * Checks if request is reInvite
     * @param st Server transaction
     * @param request request
     * @return true if the request is a re-INVITE of a known call - otherwise false
     */
    protected boolean isReInvite(ServerTransaction st, Request request) {
        boolean isReinvite=false;
        // Returns true only when the known call accepted the re-INVITE. If processReInvite throws,
        // this returns false and processInvite treats the request as a new call.
        if(m_callList.containsKey(Call.computeKey(request))) {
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
     * Removes call from the list of working calls
     * @param call
     */
    protected void removeCallFromList(Call call){
        // Uses call.getKey(), the same key initCall stored it under.
        m_callList.remove(call.getKey());
        m_log.doSummaryLog("in the list are " + m_callList.size() + " calls");
    }
}

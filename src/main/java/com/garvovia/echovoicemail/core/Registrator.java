/*
 * Keeps one SIP account registered with its registrar over UDP. start sends a REGISTER and arms a
 * timer that re-registers at 90% of the current period, and processOKResponse adopts the period
 * the registrar grants. authenticate answers digest challenges with a bounded number of retries,
 * and stop cancels the timer before sending an Expires 0 REGISTER. Every request shares one
 * Call-ID and a CSeq that rises by one per request. start must run before stop or a failed
 * authenticate, since both cancel the timer that start creates.
 */
package com.garvovia.echovoicemail.core;

import com.garvovia.echovoicemail.configuration.settings.AccountSettings;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.shared.logs.ApplicationLogger;
import com.garvovia.shared.logs.LoggerHelper;
import com.garvovia.shared.logs.ServiceTypes;
import com.garvovia.shared.protocol.sip.MessageUtilities;
import com.garvovia.shared.utilities.AuthUtilities;

import gov.nist.javax.sip.header.WWWAuthenticate;

import java.text.ParseException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Registrator {
    private LoggerHelper m_log;
    private String m_localIpAddress;

    private String m_registrar;
    private String m_username;
    private String m_password;

    /**
     * One Call-ID for the object's lifetime, so the first REGISTER, its refreshes and the
     * unregister all update the same registration.
     */
    private CallIdHeader m_registerCallId;
    private AuthUtilities m_auth;
    private int m_registrationAttempts;
    /**
     * Registration period in seconds; it starts at 60 and is replaced by the value granted in each
     * 200 OK.
     */
    private int m_registrationPeriod;
    /**
     * Starting CSeq comes from generateCSeq; each request pre-increments it, so the first REGISTER
     * carries the generated value plus one.
     */
    private long m_registerCseq;
    private Timer m_registrationTimer;
    private SipLayer m_sipLayer;
    private MessageUtilities m_messageUtils;
    private String m_name;
    private RegistrationState m_state;

    private enum RegistrationState {
        inProgress,
        ok,
        failed
    }

    public Registrator(AccountSettings configuration, String localIP, SipLayer sipLayer, MessageUtilities messageUtils, ServiceTypes type) {
        m_localIpAddress = localIP;
        m_sipLayer = sipLayer;
        m_messageUtils = messageUtils;
        m_registrar = configuration.getRegistrar();
        m_username = configuration.getUsername();
        m_password = configuration.getPassword();
        m_name = configuration.getName();
        m_registrationPeriod = 60;
        m_log = new LoggerHelper(ApplicationLogger.getInstance().getLogger(type));
        SipProvider sipProvider = sipLayer.getSipProvider();
        m_registerCallId = sipProvider.getNewCallId();
        m_registerCseq = MessageUtilities.generateCSeq();
        m_auth = new AuthUtilities();
    }

    public void setState (RegistrationState state) {
        m_state = state;
        // Failing stops all refreshes; this needs the timer that start creates.
        if (state == RegistrationState.failed) {
            m_registrationTimer.cancel();
        }
    }

    public void processOKResponse (Response response) {
        int newExpires;
        // The Expires header is preferred; otherwise the Contact's expires parameter is used,
        // where -1 means none was given and the current period is kept.
        ExpiresHeader expHeader = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
        if (expHeader != null) {
            newExpires = expHeader.getExpires();
        } else {
            ContactHeader contHeader = (ContactHeader) response.getHeader(ContactHeader.NAME);
            newExpires = contHeader.getExpires();
            if (newExpires == -1) {
                newExpires = m_registrationPeriod;
            }
        }
        m_registrationPeriod = newExpires;
        m_state = RegistrationState.ok;
    }

    public void start() throws ParseException, InvalidArgumentException, SipException {
        register();
        m_state = RegistrationState.inProgress;
        m_registrationTimer = new Timer();
        // The period in seconds is multiplied by 900 ms, so the refresh fires at 90% of the
        // period, before the binding lapses: 60 s gives 54,000 ms.
        m_registrationTimer.schedule(new RegistrationTimerTask(), m_registrationPeriod * 900);
    }

        public void authenticate (Response response, URI requestURI) throws ParseException, InvalidArgumentException {
        m_log.doSummaryLog("register attempts: " + m_registrationAttempts);
        // register and deregister reset the count to 1, and the post-increment lets challenges at
        // counts 1 and 2 through, so each round gets two authenticated retries; a third challenge
        // marks the registration failed.
        if (m_registrationAttempts ++ < 3) {
            CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
            int newExpires = m_registrationPeriod;
            ExpiresHeader expHeader = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
            // A challenge to an Expires 0 request keeps 0, so an unregister stays an unregister;
            // otherwise the current period is requested.
            if (expHeader != null && expHeader.getExpires() == 0) {
                newExpires = 0;                                
            }
            String from = m_username;
            Request register = m_messageUtils.createRegister(
                    m_registrar,
                    m_username,
                    m_username,
                    m_registerCseq += 1,
                    m_registerCallId,
                    m_name,
                    m_localIpAddress,
                    m_sipLayer.getListeningPort(),
                    "UDP",
                    newExpires);
            // setHeader replaces any Contact already on the request with one built from the
            // username.
            ContactHeader ch = m_messageUtils.createContactHeader(from, "UDP");
            register.setHeader(ch);
            // The digest parameters are copied from the challenge, so the response must carry a
            // WWW-Authenticate header.
            WWWAuthenticate wwwAuth = (WWWAuthenticate) response.getHeader("WWW-Authenticate");
            String schema = wwwAuth.getScheme();
            String nonce = wwwAuth.getNonce();
            String realm = wwwAuth.getRealm();
            String qop = wwwAuth.getQop();
            String opaque = wwwAuth.getOpaque();
            String cnonce = wwwAuth.getCNonce();

            String username = m_username;
            username = username.substring(0, username.indexOf("@"));
            AuthorizationHeader authHeader = null;
            try {
                authHeader = m_messageUtils.createAuthorizationHeader(schema, nonce, realm, qop, opaque, cnonce, username, requestURI);
                // The response hash combines the challenge's realm and nonce, the request URI, the
                // method of the challenged request's CSeq and MD5, then goes into the header built
                // above.
                m_auth.initialize(realm, username, m_password, requestURI.toString(), nonce, cseq.getMethod(), "MD5");
                String resp = m_auth.generateRespone();
                authHeader.setResponse(resp);
                register.addHeader(authHeader);

                m_sipLayer.sendRequest(register);
            } catch (ParseException e) {
                m_log.doErrorLog("Error while creating REGISTER message", e);
            } catch (SipException e) {
                m_log.doErrorLog("Error while sending REGISTER message", e);
            }
        } else {
            m_log.doErrorLog("registration failed");
            setState(RegistrationState.failed);        
        }
    }

    public void stop() throws ParseException, InvalidArgumentException, SipException {
        // Cancelling first keeps a pending timer run from re-registering after the unregister goes
        // out; a cancelled Timer cannot be reused, so the field is cleared.
        m_registrationTimer.cancel();
        m_registrationTimer = null;

        deregister();
    }

    private void register() throws ParseException, InvalidArgumentException, SipException {
        m_registrationAttempts = 1;
        Request register = m_messageUtils.createRegister(
                m_registrar,
                m_username,
                m_username,
                m_registerCseq += 1,
                m_registerCallId,
                m_name,
                m_localIpAddress,
                m_sipLayer.getListeningPort(),
                "UDP",
                m_registrationPeriod);
        m_log.doSummaryLog(register.toString());
        m_sipLayer.sendRequest(register);
    }

    private void deregister() throws ParseException, InvalidArgumentException, SipException {
        m_registrationAttempts = 1;
        // A challenge carries no Expires, so the authenticated retry takes this period: 0.
        m_registrationPeriod = 0;
        Request register = m_messageUtils.createRegister(
                m_registrar,
                m_username,
                m_username,
                m_registerCseq += 1,
                m_registerCallId,
                m_name,
                m_localIpAddress,
                m_sipLayer.getListeningPort(),
                "UDP",
                0);
        m_log.doSummaryLog(register.toString());
        m_sipLayer.sendRequest(register);
    }

    /**
     * Each run re-registers, then schedules the next run on the same Timer using the most recently
     * granted period. Errors are logged and the next run is still scheduled, so a failed refresh
     * is retried one cycle later.
     */
    class RegistrationTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                register();
            } catch (ParseException e) {
                m_log.doErrorLog("Error while creating REGISTER request", e);
            } catch (InvalidArgumentException e) {
                m_log.doErrorLog("Error while creating REGISTER request", e);
            } catch (SipException e) {
                m_log.doErrorLog("Error while sending REGISTER request", e);
            }
            m_state = RegistrationState.inProgress;
            // If a 200 OK granted 3600 s, the next run is placed 3600 * 900 = 3,240,000 ms from
            // now.
            m_registrationTimer.schedule(new RegistrationTimerTask(), new Date(System.currentTimeMillis() + (m_registrationPeriod * 900)));
        }
    }
}

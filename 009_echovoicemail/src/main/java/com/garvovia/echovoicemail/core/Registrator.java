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

/**
 * Keeps one SIP registration alive: sends REGISTER, answers digest challenges, refreshes before
 * expiry and de-registers on stop. All REGISTERs share one Call-ID and a rising CSeq so the
 * registrar sees them as one registration.
 */
public class Registrator {
	private enum RegistrationState{
		inProgress,
		ok,
		failed;
	}
	private LoggerHelper m_log;
	private String           m_localIpAddress;          // IP adresa, na ktorej si EchoVoiceMail vytvorit UDPConnection v SipLayer
	private String           m_registrar;               // URI registraru
	private String           m_username;                // username pouzivany pri registracii
	private String           m_password;                // heslo pouzivane pri registracii
	private CallIdHeader     m_registerCallId;          // Call-Id header REGISTER
	private AuthUtilities    m_auth;
	private int			     m_registrationAttempts;
		
	private int              m_registrationPeriod;      // po uplynuti tohoto casu (v sekundach) by mal klient poslat novy REGISTER	
	private long             m_registerCseq;
	private Timer            m_registrationTimer;

	private SipLayer    m_sipLayer;
	private MessageUtilities m_messageUtils;
	private String m_name;

	private RegistrationState m_state;
	
	/**
	 * Konstruktor.
	 * 
	 * @param configuration nastavenia uctu (registrar, username, heslo, meno)
	 * @param localIP lokalna IP adresa
	 * @param sipLayer SIP vrstva pouzita na odosielanie
	 * @param messageUtils pomocne metody na tvorbu sprav
	 * @param type typ sluzby pre logovanie
	 */
	public Registrator(AccountSettings configuration, String localIP, SipLayer sipLayer,MessageUtilities messageUtils, ServiceTypes type) {		
		m_localIpAddress    = localIP;
		m_sipLayer = sipLayer;
		m_messageUtils = messageUtils;

		m_registrar          = configuration.getRegistrar();
		m_username           = configuration.getUsername();
		m_password           = configuration.getPassword();
		m_name               = configuration.getName();
		
		m_registrationPeriod = 60;  // default je 60 sekund
		m_log = new LoggerHelper(ApplicationLogger.getInstance().getLogger(type));	
		
		SipProvider sipProvider = m_sipLayer.getSipProvider();
		m_registerCallId = sipProvider.getNewCallId();
		// Starting CSeq; every REGISTER increments it before use.
		m_registerCseq = MessageUtilities.generateCSeq();
		
		m_auth = new AuthUtilities();
}
		
	public void setState(RegistrationState state) {
		m_state = state;
		
		if ( state == RegistrationState.failed ) {
			m_registrationTimer.cancel();
		}
	}
	
	/**
	 * Vykona spracovanie OK odpovede.
	 * Ziska dlzku registracie.
	 * 
	 * @param response OK odpoved na REGISTER
	 */
	public void processOKResponse(Response response) {		
		ExpiresHeader expHeader;
		int newExpires;
		
		expHeader =  (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
		if (expHeader != null) {
			newExpires = expHeader.getExpires();
		} else {
			//Treba skusit vytiahnut  Expires z Contact headeru
			ContactHeader contHeader = (ContactHeader)response.getHeader(ContactHeader.NAME);
			// Without an Expires header a Contact header is assumed present; -1 means it has no
			// expires parameter.
			newExpires = contHeader.getExpires();
			//Ak Contact expires nema, ponecha sa povodna hodnota
			if (newExpires == -1)
				newExpires = m_registrationPeriod;
		}

		// Nastavime nove expires kvoli refresh-u
		m_registrationPeriod = newExpires;
		m_state = RegistrationState.ok;
	}	
	
	/**
	 * Zaregistruje (vytvori a spusti) sa na proxy server a pripravi si
	 * registration timer.
	 */
	public void start() throws ParseException, InvalidArgumentException, SipException {
		register();		
		// Set only after a successful send; if register() throws, no timer is started.
		m_state = RegistrationState.inProgress;

		m_registrationTimer = new Timer();
		// Seconds times 900 gives 90% of the period in ms, so the refresh goes out before the
		// binding expires; 60 s gives 54000 ms.
		m_registrationTimer.schedule(new RegistrationTimerTask(), m_registrationPeriod * 900); // 90% periody v ms
	}

	public void authenticate(Response response, URI requestURI) throws ParseException, InvalidArgumentException {
		m_log.doSummaryLog("register attempts: "+m_registrationAttempts);
		// register() sets the counter to 1 and the check post-increments it, so values 1 and 2
		// pass and the third challenge in a row ends the registration as failed.
		if ( m_registrationAttempts++ <3 ) {
			CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
			ExpiresHeader expHeader;
			int newExpires = m_registrationPeriod;

			//Skusime expires z ExpiresHeader
			expHeader =  (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
			// Only an Expires of 0 is carried over, so a challenged de-registration stays a
			// de-registration; any other value keeps the current period.
			if ((expHeader != null) && (expHeader.getExpires() == 0)) {
				//vymaz ma byt vzdy spravne
				newExpires = 0;
			}			

			//vytvorenie REGISTER
			String from = m_username;
			Request register = m_messageUtils.createRegister(m_registrar, m_username, m_username, ++m_registerCseq, m_registerCallId, m_name, m_localIpAddress, m_sipLayer.getListeningPort(), "UDP", newExpires);	
		
			//vytvor a nastav ContactHeader
			ContactHeader ch = m_messageUtils.createContactHeader(from, "UDP");			
			register.setHeader(ch);

			WWWAuthenticate wwwAuth = (WWWAuthenticate) response.getHeader("WWW-Authenticate");
			String schema = wwwAuth.getScheme();
			String nonce = wwwAuth.getNonce();
			String realm = wwwAuth.getRealm();
			String qop = wwwAuth.getQop();
			String opaque = wwwAuth.getOpaque();
			String cnonce = wwwAuth.getCNonce();
			String username = m_username;
			// The username must contain "@"; only the part before it goes into the digest, and
			// without "@" substring throws.
			username = username.substring(0, username.indexOf("@"));
			
			AuthorizationHeader authHeader = null;
			try {
				authHeader = m_messageUtils.createAuthorizationHeader(schema,
						nonce,
						realm,
						qop,
						opaque,
						cnonce,
						username,
						requestURI);
				// The method for the digest comes from the CSeq of the challenged response, so it
				// matches the request being retried.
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
		}
		else {
			m_log.doErrorLog("registration failed");
			// Cancelling the timer here stops all further refreshes; start() must have run first
			// or the timer is null.
			setState(RegistrationState.failed);
		}
	}
	
	/**
	 * Odregistruje sa od proxy a uvolni timer.
	 */
	public void stop() throws ParseException, InvalidArgumentException, SipException {
		// The timer is cancelled before de-registering so no refresh can follow the de-register.
		m_registrationTimer.cancel();
		m_registrationTimer = null;

		deregister();
	}
	
	/**
	 * Vytvori REGISTER spravu pre proxy server a posle ju.
	 */
	private void register() throws ParseException, InvalidArgumentException, SipException {		
		m_registrationAttempts=1;
		Request register = m_messageUtils.createRegister(m_registrar, m_username, m_username, ++m_registerCseq, m_registerCallId, m_name, m_localIpAddress, m_sipLayer.getListeningPort(), "UDP", m_registrationPeriod);

		m_log.doSummaryLog(register.toString());
		m_sipLayer.sendRequest(register);
	}
	
	/**
	 * Vytvori REGISTER spravu pre proxy server, ktora registraciu zrusi,
	 * a posle ju.
	 */
	private void deregister() throws ParseException, InvalidArgumentException, SipException {		
		
		m_registrationAttempts=1;
		// A challenge carries no Expires, so the authenticated retry takes this period: 0.
		m_registrationPeriod = 0;

		// Expires 0 removes the binding at the registrar.
		Request register = m_messageUtils.createRegister(m_registrar, m_username, m_username, ++m_registerCseq, m_registerCallId, m_name, m_localIpAddress, m_sipLayer.getListeningPort(), "UDP", 0);
		m_log.doSummaryLog(register.toString());

		m_sipLayer.sendRequest(register);
	}

	
	/**
	 * Trieda reprezentujuca registracny TimerTask, po spusteni ktoreho
	 * sa odosle obnovovacia REGISTER sprava. 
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
			// The state returns to inProgress even when sending the refresh failed.
			m_state = RegistrationState.inProgress;
			
			// plan next registration
			m_registrationTimer.schedule(new RegistrationTimerTask(), new Date(System.currentTimeMillis() + (m_registrationPeriod * 900)));
		}
	}

	

}

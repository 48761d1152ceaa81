/*
 * Keeps a SIP registration alive. start sends a first REGISTER and arms a Timer whose task sends
 * it again before the period runs out. processOKResponse takes on the expiry the registrar grants,
 * and authenticate answers a digest challenge by resending REGISTER with an Authorization header.
 * Every REGISTER shares one Call-ID, and the CSeq goes up before each send, so each request
 * carries a higher sequence number. stop cancels the timer and sends a REGISTER with expiry 0.
 */
package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;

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

import org.apache.log4j.Logger;

public class Registrator {
	private Logger log = Logger.getLogger(Registrator.class);

	/**
	 * register and deregister reset the counter to 1, and authenticate checks it with a
	 * post-increment. So values 1 and 2 pass and 3 fails, which allows at most two authenticated
	 * retries per fresh REGISTER.
	 */
	private static final int MAX_REGISTER_ATTEMPTS = 3;

	public static final int REGISTRATION_IN_PROGRESS = 10;
	public static final int REGISTRATION_OK = 0;
	public static final int REGISTRATION_FAILED = 20;

	private String localIpAddress;
	private String registrar;
	private String username;
	private String password;
	private CallIdHeader registerCallId;
	private AuthUtilities auth;
	private int registrationAttempts;
	/**
	 * Seconds. The constructor always replaces this 60 with
	 * Configuration.DEFAULT_REGISTRATION_PERIOD, and processOKResponse later replaces it with the
	 * expiry the registrar grants.
	 */
	private int registrationPeriod = 60; // registration refresh in seconds
	private long registerCseq;
	private Timer registrationTimer;
	private SipLayer sipLayer;
	private MessageUtilities messageUtils;
	private String name;

	private int state;

	public Registrator(Configuration configuration, String localIP, SipLayer sipLayer, MessageUtilities messageUtils) {
		this.localIpAddress = localIP;
		this.sipLayer = sipLayer;
		this.messageUtils = messageUtils;

		this.registrar = configuration.getValue("registrar");
		this.username = configuration.getValue("username");
		this.password = configuration.getValue("password");
		this.name = configuration.getValue("name");

		// default registration time
		this.registrationPeriod = Configuration.DEFAULT_REGISTRATION_PERIOD;

		SipProvider sipProvider = sipLayer.getSipProvider();
		this.registerCallId = sipProvider.getNewCallId();

		// Math.random()*10000 truncates to 0..9999, and 0 is bumped to 1. Because the CSeq is
		// pre-incremented, the first REGISTER carries a value in 2..10000.
		int cs = new Integer((int) (Math.random() * 10000));
		if (cs == 0) {
			cs = 1;
		}
		this.registerCseq = cs;
	}

	public int getState() {
		return this.state;
	}

	public void setState(int state) {
		this.state = state;
		// Only the failed state stops periodic re-registration. This needs start to have created
		// the timer.
		if (state == Registrator.REGISTRATION_FAILED) {
			this.registrationTimer.cancel();
		}
	}

	/**
	 * An Expires header takes precedence. Without one, the Contact expires value is used, and -1
	 * (no value) keeps the current period. Example: Contact ...;expires=3600 sets the period to
	 * 3600 s.
	 */
	public void processOKResponse(Response response) {
		ExpiresHeader expHeader = (ExpiresHeader) response.getHeader("Expires");
		int newExpires;
		if (expHeader != null) {
			newExpires = expHeader.getExpires();
		} else {
			ContactHeader contHeader = (ContactHeader) response.getHeader("Contact");
			newExpires = contHeader.getExpires();
			if (newExpires == -1) {
				newExpires = registrationPeriod;
			}
		}
		this.registrationPeriod = newExpires;
		this.state = REGISTRATION_OK;
	}

	public void start() throws ParseException, InvalidArgumentException, SipException {
		// register for the first time
		register();
		state = REGISTRATION_IN_PROGRESS;
		registrationTimer = new Timer();
		// The delay is period*900 ms, which is 90% of the period, so the refresh happens before
		// expiry: 60 s gives 54000 ms. It uses whatever period is held at this moment.
		registrationTimer.schedule(new RegistrationTimerTask(), registrationPeriod * 900);
	}

	public void authenticate(Response response, URI requestURI) throws ParseException, InvalidArgumentException {
		// get the register attempts
		log.debug("register attempts: " + registrationAttempts);

		if (registrationAttempts++ < MAX_REGISTER_ATTEMPTS) {
			CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
			int newExpires = registrationPeriod;
			ExpiresHeader expHeader = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
			// A challenge carrying Expires: 0 keeps the retry a deregistration. Otherwise the
			// retry asks for the current period.
			if (expHeader != null && expHeader.getExpires() == 0)
				newExpires = 0;

			Request register = messageUtils.createRegister(registrar, username,
					username,
					++registerCseq, registerCallId, name,
					localIpAddress, sipLayer.getListeningPort(), "UDP",
					newExpires);

			// Replaces the Contact that createRegister set with one built from the username and
			// the UDP transport.
			ContactHeader ch = messageUtils.createContactHeader(username, "UDP");
			register.setHeader(ch);

			WWWAuthenticate wwwAuth = (WWWAuthenticate) response.getHeader("WWW-Authenticate");
			String schema = wwwAuth.getScheme();
			String nonce = wwwAuth.getNonce();
			String realm = wwwAuth.getRealm();
			String qop = wwwAuth.getQop();
			String opaque = wwwAuth.getOpaque();
			String cnonce = wwwAuth.getCNonce();
			String username = this.username;
			// The digest user is the part of the configured username before '@', so that username
			// must contain '@'. For example, "user@host" becomes "user".
			username = username.substring(0, username.indexOf("@"));

			AuthorizationHeader authHeader = null;
			try {
				authHeader = messageUtils.createAuthorizationHeader(schema, nonce, realm, qop, opaque, cnonce, username,
						requestURI);

				// The digest uses the realm and nonce from the challenge, the URI of the
				// challenged request, and the method from the challenge's CSeq. The computed
				// response is written into the header before the request is sent.
				auth.initialize(realm, username, password, requestURI.toString(), nonce, cseq.getMethod(),
						"MD5");

				String resp = auth.generateRespone();
				authHeader.setResponse(resp);
				register.addHeader(authHeader);
				sipLayer.sendRequest(register);
			} catch (ParseException e) {
				log.error("Error while creating REGISTER message", e);
			} catch (SipException e) {
				log.error("Error while sending REGISTER message", e);
			}
		} else {
			log.error("registration failed");
			// Setting the failed state also cancels the refresh timer.
			setState(REGISTRATION_FAILED);
		}
	}

	/**
	 * send deregister request
	 */
	public void stop() throws ParseException, InvalidArgumentException, SipException {
		// Cancelling first means no further refresh task starts after the expiry-0 REGISTER. This
		// needs start to have run.
		this.registrationTimer.cancel();
		this.registrationTimer = null;
		deregister();
	}

	/**
	 * send register request
	 */
	private void register() throws ParseException, InvalidArgumentException, SipException {
		// Resetting the counter gives each registration cycle its own budget of challenge retries.
		registrationAttempts = 1;
		this.auth = AuthUtilities.getInstance();

		Request register = messageUtils.createRegister(registrar, username,
				this.username,
				++registerCseq, registerCallId, name,
				localIpAddress, sipLayer.getListeningPort(), "UDP", registrationPeriod);

		log.debug(register);
		sipLayer.sendRequest(register);
	}

	/**
	 * send deregister request
	 */
	private void deregister() throws ParseException, InvalidArgumentException, SipException {
		registrationAttempts = 1;
		// A challenge carries no Expires, so the authenticated retry takes this period: 0.
		registrationPeriod = 0;
		this.auth = AuthUtilities.getInstance();

		// Uses the same Call-ID and the next CSeq as the registration, with expiry 0 to remove the
		// binding.
		Request register = messageUtils.createRegister(registrar,
				this.username,
				this.username,
				++registerCseq, registerCallId, name,
				localIpAddress, sipLayer.getListeningPort(), "UDP", 0);

		log.debug(register);
		sipLayer.sendRequest(register);
	}

	/**
	 * Initiates registration to SIP proxy
	 */
	class RegistrationTimerTask extends TimerTask {
		/**
		 * Runs on the Timer's thread. Errors are only logged, so the chain of refreshes goes on
		 * even when a send fails.
		 */
		public void run() {
			try {
				register();
			} catch (ParseException e) {
				log.error("Error while creating REGISTER request", e);
			} catch (InvalidArgumentException e) {
				log.error("Error while creating REGISTER request", e);
			} catch (SipException e) {
				log.error("Error while sending REGISTER request", e);
			}
			state = REGISTRATION_IN_PROGRESS;
			// Each run schedules its successor on the same Timer using the period current at that
			// time. An expiry granted through processOKResponse therefore changes the next
			// interval.
			registrationTimer.schedule(new RegistrationTimerTask(),
					new Date(System.currentTimeMillis() + registrationPeriod * 900));
		}
	}

}

package com.garvovia.shared.utilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * Computes digest authentication responses. There is one shared instance, and each initialize call
 * overwrites its state (only the nonce count goes on while the nonce stays the same), so one
 * challenge must be fully answered before the next one is initialized.
 */
public class AuthUtilities
{
	static Logger log = Logger.getLogger(AuthUtilities.class);
	private static AuthUtilities instance = null;

	private String realm;
	private String username;
	private String password;
	private String requestURI;
	private String nonce;
	private String cnonce;
	private String method;  // INVITE, BYE, etc.
	private String algorithm;
	private String qop;
	private int nonceCount = 0;
	private MessageDigest messageDigest;
	private boolean protection;
	private String A1;
	private String A2;

	/**
	 * Lazily creates the single shared instance on first use.
	 */
	public static AuthUtilities getInstance()
	{
		if (instance == null)
		{
			log.debug("Creating new instance of AuthUtilities");
			instance = new AuthUtilities();
		}
		return instance;
	}

	/**
	 * Without qop, response = H(H(A1) ":" nonce ":" H(A2)). Any algorithm other than "MD5" takes
	 * the session form of A1, which also hashes in nonce and cnonce (empty without qop). A session
	 * algorithm such as "MD5-sess" hashes with its base digest.
	 */
	public void initialize(String realm, String username, String password, String requestURI, String nonce,
			String method, String algorithm)
	{
		protection = false;
		this.realm = realm;
		this.username = username;
		this.password = password;
		this.requestURI = requestURI;
		this.nonce = nonce;
		this.method = method;
		this.algorithm = algorithm;
		this.cnonce = "";
 
		// TODO Add support for proxy authentication

		try
		{
			messageDigest = MessageDigest.getInstance(algorithm.replaceFirst("(?i)-sess$", ""));
		}
		catch (NoSuchAlgorithmException e)
		{
			log.error("Wrong algorithm");
		}

		if (algorithm.equals("MD5"))
		{
			A1 = username + ":" + realm + ":" + password;
		}
		else // MD5-sess
		{
			A1 = H(username + ":" + realm + ":" + password) + ":" + nonce + ":" + cnonce;
		}
		// TODO if "qop" is "auth-int" , then A2 is
		// Method ":" digest-uri-value ":" H(entity-body)

		// Compute A2
		A2 = method + ":" + requestURI;
		log.debug("A2: " + A2);
	}

	/**
	 * With qop, the response also hashes the nonce count, cnonce and qop. The nonce count starts at
	 * 1 for a new nonce and goes up by one for each further initialize with the same nonce.
	 */
	public void initialize(String realm, String username, String password, String requestURI, String nonce,
			String cnonce, String qop, String method, String algorithm)
	{
		nonceCount = nonce.equals(this.nonce) ? nonceCount + 1 : 1;
		protection = true;
		this.realm = realm;
		this.username = username;
		this.password = password;
		this.requestURI = requestURI;
		this.nonce = nonce;
		this.method = method;
		this.algorithm = algorithm;
		this.cnonce = cnonce;
		this.qop = qop;

		try
		{
			messageDigest = MessageDigest.getInstance(algorithm.replaceFirst("(?i)-sess$", ""));
		}
		catch (NoSuchAlgorithmException e)
		{
			log.error("Wrong algorithm");
		}
		A1 = algorithm.equals("MD5") ? username + ":" + realm + ":" + password
				: H(username + ":" + realm + ":" + password) + ":" + nonce + ":" + cnonce;
		A2 = method + ":" + requestURI;
	}

	public String generateRespone()
	{
		log.debug("realm: " + realm);
		log.debug("username: " + username);
		log.debug("requestURI: " + requestURI);
		log.debug("nonce: " + nonce);
		log.debug("cnonce: " + cnonce);
		log.debug("method: " + method);
		log.debug("algorithm: " + algorithm);
		log.debug("qop: " + qop);

		String result;
		if (protection)
		{
			result = KD(H(A1), nonce + ":" + String.format("%08x", nonceCount) + ":" + cnonce + ":" + qop + ":" + H(A2));
		}
		else
		{
			result = KD(H(A1), nonce + ":" + H(A2));
		}
		
		log.debug("response: " + result);
		
		return result;
	}

	public String getSecret()
	{
		// Returns H(A2) as lowercase hex.
		return H(A2);
	}
	
	public int getNonceCount()
	{
		return nonceCount;
	}

	private String H(String data)
	{
		byte mdBytes[] = messageDigest.digest(data.getBytes());
		return toHexString(mdBytes);
	}

	private String KD(String secret, String data)
	{
		return H(secret + ":" + data);
	}

	private static final char[] toHex =
	{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private String toHexString(byte b[])
	{
		int pos = 0;
		char[] c = new char[b.length * 2];
		for (int i = 0; i < b.length; i++)
		{
			// Each byte becomes two lowercase hex digits, high nibble first. The 0x0F mask removes
			// sign extension, so (byte)0xA3 gives "a3". A 16-byte MD5 digest gives 32 characters.
			c[pos++] = toHex[(b[i] >> 4) & 0x0F];
			c[pos++] = toHex[b[i] & 0x0f];
		}

		return new String(c);
	}

	public AuthUtilities()
	{
	}

	// just for test purposes
	public static void main(String[] args)
	{
		AuthUtilities auth = AuthUtilities.getInstance();
		auth.initialize("testrealm@host.com", "Mufasa", "Circle Of Life", "/dir/index.html",
				"dcd98b7102dd2f0e8b11d0f600bfb0c093", "GET", "MD5");
		auth.generateRespone();
	}

}

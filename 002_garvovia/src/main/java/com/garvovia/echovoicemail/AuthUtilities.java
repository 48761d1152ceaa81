package com.garvovia.echovoicemail;

import com.garvovia.utilities.ApplicationLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * One shared instance holds the state of a single digest exchange. initialize overwrites that
 * state, so exchanges must not interleave on it.
 */
public class AuthUtilities {
    
	private static Logger log = ApplicationLogger.getLogger();
	
	private static AuthUtilities instance = null;
	
    private String realm;
    private String username;
    private String password;
    private String requestURI;
    private String nonce;
    private String cnonce;
    private String method;
    private String algorithm;
    private String qop;
    private int nonceCount = 0;
    private MessageDigest messageDigest;
    private boolean protection;
    private String A1;
    private String A2;
    
    public static AuthUtilities getInstance() {
    	if (instance == null) {
    		log.info("Creating new instance of AuthUtilities");
        	instance = new AuthUtilities();
    	}
    	return instance;
    }
    
    
    /**
     * Variant without qop, which fixes A1 and A2. With "MD5", A1 is username:realm:password.
     * Otherwise A1 is the hash of that triple, followed by nonce and an empty cnonce, as no qop
     * means no client nonce. A session algorithm such as "MD5-sess" hashes with its base digest.
     */
    public void initialize(String realm, String username, String password, String requestURI,
            String nonce, String method, String algorithm) {
    	
    	this.protection = false;
    	
    	this.realm = realm;
    	
    	this.username = username;
    	
    	this.password = password;
    	
    	this.requestURI = requestURI;
    	
    	this.nonce = nonce;
    	
    	this.method = method;
    	
    	this.algorithm = algorithm;
    	
    	this.cnonce = "";
    	
    	try {
    		messageDigest = MessageDigest.getInstance(algorithm.replaceFirst("(?i)-sess$", ""));
    	} catch (NoSuchAlgorithmException e) {
    		log.error("Wrong algorithm: " + algorithm);
    	}
    	
    	// equals is case-sensitive, so "md5" takes the other branch.
    	if (algorithm.equals("MD5")) {
    		A1 = username + ":" + realm + ":" + password;
    	} else {
    		A1 = H(username + ":" + realm + ":" + password) + ":" + nonce + ":" + cnonce;
    	}
    	
    	A2 = method + ":" + requestURI;
    	log.info("A2: " + A2);
    }
    
    /**
     * Sets protection, so generateRespone adds the nonce count, cnonce and qop to the hashed data.
     * The nonce count starts at 1 for a new nonce and goes up by one for each further initialize
     * with the same nonce.
     */
    public void initialize(String realm, String username, String password, String requestURI,
            String nonce, String cnonce, String qop, String method, String algorithm) {
    	this.nonceCount = nonce.equals(this.nonce) ? nonceCount + 1 : 1;
    	
    	this.protection = true;
    	
    	this.realm = realm;
    	
    	this.username = username;
    	
    	this.password = password;
    	
    	this.requestURI = requestURI;
    	
    	this.nonce = nonce;
    	
    	this.method = method;
    	
    	this.algorithm = algorithm;
    	
    	this.cnonce = cnonce;
    	
    	this.qop = qop;
    	
    	
    	try {
    		messageDigest = MessageDigest.getInstance(algorithm.replaceFirst("(?i)-sess$", ""));
    	} catch (NoSuchAlgorithmException e) {
    		log.error("Wrong algorithm: " + algorithm);
    	}
    	
    	A1 = algorithm.equals("MD5") ? username + ":" + realm + ":" + password
    			: H(username + ":" + realm + ":" + password) + ":" + nonce + ":" + cnonce;
    	A2 = method + ":" + requestURI;
    }
    
    /**
     * Without protection the result is H(H(A1):nonce:H(A2)). With protection it is
     * H(H(A1):nonce:nc:cnonce:qop:H(A2)), nc being the nonce count as 8 hex digits. The password
     * is masked in the log.
     */
    public String generateRespone() {
    	String result;
    	
    	log.info("realm: " + realm);
    	log.info("username: " + username);
    	log.info("password: ********");
    	log.info("requestURI: " + requestURI);
    	log.info("nonce: " + nonce);
    	log.info("cnonce: " + cnonce);
    	log.info("method: " + method);
    	log.info("algorithm: " + algorithm);
    	log.info("qop: " + qop);
    	
    	if (protection) {
    		result = KD(H(A1), nonce + ":" + String.format("%08x", nonceCount) + ":" + cnonce + ":" + qop + ":" + H(A2));
    	} else {
	    	result = KD(H(A1),  nonce + ":" + H(A2));
    	}
    	log.info("response: " + result);
    	return result;
    }
    
    /**
     * H(A2) for the stored method and request URI.
     */
    public String getSecret() {
    	return H(A2);
    }
    
    public int getNonceCount() {
    	return nonceCount;
    }
    
//    ############ PRIVATE METHODS ############
    
    private String H(String data) {

        // getBytes uses the platform default charset.
        byte[] mdBytes = messageDigest.digest(data.getBytes());
        return toHexString(mdBytes);
    }

    
    private String KD(String secret, String data) {
    	return H(secret + ":" + data);
    }
    
    
    /**
     * Lower-case hex digits used by toHexString
     */
    private static final char[] toHex = { '0', '1', '2', '3', '4', '5', '6',
                                          '7', '8', '9', 'a', 'b', 'c', 'd',
                                          'e', 'f' };

    /**
     * Writes two lowercase hex characters per byte, high nibble first. For example, byte 0x3A
     * gives "3a", and a 16-byte digest gives 32 characters.
     */
    private String toHexString(byte[] b) {
        int pos = 0;
        char[] c = new char[b.length*2];
        for (int i=0; i<b.length; i++) {
            // The mask drops sign-extended bits, so a negative byte such as 0xF0 still gives index
            // 15.
            c[pos++] = toHex[(b[i] >> 4) & 0x0F];
            c[pos++] = toHex[b[i] & 0x0f];
        }
        return new String(c);
    }
    
    private AuthUtilities() {
    }
    
    public static void main(String[] args) {
    	AuthUtilities au = AuthUtilities.getInstance();
    	au.initialize("testrealm@host.com", "Mufasa", "Circle Of Life", "/dir/index.html", 
    			"dcd98b7102dd2f0e8b11d0f600bfb0c093", "GET", "MD5");
    	au.generateRespone();
    }
}

/*
 * Checks the digest that AuthUtilities.generateRespone returns after initialize in three cases:
 * the seven-argument call with no qop, the nine-argument call that adds two values including qop
 * "auth", and the session algorithm. Each test builds its own instance. The qop test reuses one
 * instance to show that a second initialize with the same nonce advances the count.
 */
package com.garvovia.shared.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The REGISTER digest without qop, on the values of RFC 2617's worked example (H(A1)
 * 939e7578ed9e3c518a452acee763bce9, H(A2) 39aff3a2bab6126f332b942af96d3366), and the same
 * challenge with qop and with the session algorithm.
 */
public class AuthUtilitiesTest {
    /**
     * Every test uses this one nonce, so the expected digests differ only because of the other
     * arguments.
     */
    private static final String NONCE = "dcd98b7102dd2f0e8b11d0f600bfb0c093";

    @Test
    public void digestWithoutQopIsMd5OfHa1NonceHa2() {
        AuthUtilities auth = new AuthUtilities();
        auth.initialize("testrealm@host.com", "Mufasa", "Circle Of Life", "/dir/index.html", NONCE, "GET", "MD5");
        assertEquals("670fd8c2df070c60b045671b8b24ff02", auth.generateRespone());
    }

    @Test
    public void qopDigestHashesNonceCountCnonceAndQop() {
        AuthUtilities auth = new AuthUtilities();
        auth.initialize("testrealm@host.com", "Mufasa", "Circle Of Life", "/dir/index.html", NONCE, "0a4f113b", "auth", "GET", "MD5");
        assertEquals("6629fae49393a05397450978507c4ef1", auth.generateRespone());
        // Initializing again with the same nonce must raise the nonce count to 2 rather than reset
        // it, so the second digest must differ from the first.
        auth.initialize("testrealm@host.com", "Mufasa", "Circle Of Life", "/dir/index.html", NONCE, "0a4f113b", "auth", "GET", "MD5");
        assertEquals(2, auth.getNonceCount());
        assertEquals("15b6bb427e3fecd23a43cb702ce447d5", auth.generateRespone());
    }

    @Test
    public void sessionAlgorithmHashesWithMd5() {
        AuthUtilities auth = new AuthUtilities();
        // These are the first test's arguments with only the algorithm changed, so the different
        // expected digest comes from MD5-sess alone.
        auth.initialize("testrealm@host.com", "Mufasa", "Circle Of Life", "/dir/index.html", NONCE, "GET", "MD5-sess");
        assertEquals("e6e137bb3db868de34428a884deaf47d", auth.generateRespone());
    }
}

package com.garvovia.shared.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The REGISTER digest without qop, on the values of RFC 2617's worked example (H(A1)
 * 939e7578ed9e3c518a452acee763bce9, H(A2) 39aff3a2bab6126f332b942af96d3366).
 */
public class AuthUtilitiesTest {

    @Test
    public void digestWithoutQopIsMd5OfHa1NonceHa2() {
        AuthUtilities auth = new AuthUtilities();
        auth.initialize("testrealm@host.com", "Mufasa", "Circle Of Life", "/dir/index.html",
                "dcd98b7102dd2f0e8b11d0f600bfb0c093", "GET", "MD5");
        assertEquals("670fd8c2df070c60b045671b8b24ff02", auth.generateRespone());
    }
}

/*
 * Checks the echo account's SIP registration against a registrar that the test plays on a UDP
 * socket of its own. register starts the service with only the first account active and its proxy
 * pointed at that socket. answer then replies to each REGISTER it receives with 401 and a new MD5
 * challenge, unless the digest is accepted. The challenge carries no qop, so expectedResponse
 * rebuilds the plain digest from the Authorization header itself and compares it. The requests
 * collected along the way are then checked for their count, headers and expiry.
 */
package com.garvovia.echovoicemail.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvovia.echovoicemail.ServiceRunner;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Registration of the echo account against a registrar played by the test: it challenges with a
 * plain MD5 digest and accepts only the right response, or never accepts. An accepted account is
 * then stopped, and its de-registration is challenged too.
 */
public class RegistratorTest {

    @Test
    public void challengeIsAnsweredOnceWithTheDigest() throws Exception {
        List<String> registers = register(true);
        // Four requests: the unchallenged REGISTER, its authorized retry, then the de-registration
        // sent while stopping and its retry.
        assertEquals(4, registers.size());
        assertFalse(registers.get(0).contains("Authorization:"));
        String authorization = header(registers.get(1), "Authorization");
        assertTrue(authorization.contains("username=\"echo\""));
        assertFalse(authorization.contains("qop"));
        // The expected digest is computed from the nonce and uri the client itself put into the
        // header, so the check proves the hash and not which nonce was used.
        assertTrue(authorization.contains("response=\"" + expectedResponse(authorization) + "\""), authorization);
        // the challenged de-registration is retried with expiry 0, not the registration period
        assertEquals("0", header(registers.get(2), "Expires"));
        assertEquals("0", header(registers.get(3), "Expires"));
    }

    @Test
    public void registrationFailsAfterRepeatedChallenges() throws Exception {
        // When every REGISTER is answered with 401, the client sends three of them before the
        // failure.
        assertEquals(3, register(false).size());
    }

    private static List<String> register(boolean acceptDigest) throws Exception {
        List<String> registers = new ArrayList<>();
        try (DatagramSocket registrar = new DatagramSocket(0);
             ServiceRunner runner = new ServiceRunner(config -> config
                     .replaceAll("<active>1</active>", "<active>0</active>")
                     .replaceFirst("<active>0</active>", "<active>1</active>")
                     .replaceFirst("<proxy>127.0.0.1:5060", "<proxy>127.0.0.1:" + registrar.getLocalPort()))) {
            runner.start();
            // The 3 s receive timeout is what ends each answer loop.
            registrar.setSoTimeout(3000);
            answer(registrar, registers, acceptDigest);
            if (!acceptDigest) {
                // The runner has to report the failure text once within the 1000 ms given.
                assertEquals(1, runner.waitFor("registration failed", 1, 1000));
            } else {
                // stop runs on its own thread so that this thread is free to answer the
                // de-registration REGISTERs that arrive while stop is in progress.
                new Thread(() -> {
                    try {
                        runner.stop();
                    } catch (InterruptedException e) {
                        // the test ends anyway
                    }
                }).start();
                answer(registrar, registers, acceptDigest);
            }
        }
        return registers;
    }

    /** Answers REGISTERs until none comes for 3 s. */
    private static void answer(DatagramSocket registrar, List<String> registers, boolean acceptDigest) throws Exception {
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                // A new packet each round resets the length to the full buffer; the buffer itself
                // is reused, so the request is copied into a String before the next receive.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                registrar.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                registers.add(request);
                String authorization = header(request, "Authorization");
                // A 200 needs acceptDigest and a matching response; a missing header or a wrong
                // digest is challenged again.
                boolean accepted = acceptDigest && authorization != null
                        && authorization.contains("response=\"" + expectedResponse(authorization) + "\"");
                // The reply echoes Via, From, To, Call-ID and CSeq so the client can match it to
                // its transaction; the nonce counts the requests so far, for example 1cafe for the
                // first 401.
                String response = (accepted ? "SIP/2.0 200 OK\r\n" : "SIP/2.0 401 Unauthorized\r\n")
                        + "Via: " + header(request, "Via") + "\r\nFrom: " + header(request, "From")
                        + "\r\nTo: " + header(request, "To") + ";tag=registrar\r\nCall-ID: " + header(request, "Call-ID")
                        + "\r\nCSeq: " + header(request, "CSeq") + "\r\n"
                        + (accepted ? "Expires: 60\r\n" : "WWW-Authenticate: Digest realm=\"example.test\", nonce=\"" + registers.size() + "cafe\", algorithm=MD5\r\n")
                        + "Content-Length: 0\r\n\r\n";
                byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
                registrar.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            }
        } catch (SocketTimeoutException e) {
            // no more REGISTERs
        }
    }

    private static String header(String message, String name) {
        // Matches the first line that starts with the name, case-sensitively, with an optional
        // space after the colon; trim drops a trailing carriage return, and the result is null
        // when the header is absent.
        Matcher match = Pattern.compile("^" + name + ": ?(.*)$", Pattern.MULTILINE).matcher(message);
        return match.find() ? match.group(1).trim() : null;
    }

    private static String expectedResponse(String authorization) throws Exception {
        // Digest without qop: MD5 of HA1, the nonce and HA2, where HA1 hashes the user, realm and
        // configured password, and HA2 hashes the method REGISTER with the uri.
        return md5(md5("echo:example.test:secret") + ":" + parameter(authorization, "nonce") + ":" + md5("REGISTER:" + parameter(authorization, "uri")));
    }

    private static String parameter(String header, String name) {
        Matcher match = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        return match.find() ? match.group(1) : null;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the number positive and %032x pads leading zeros, so a digest that starts
        // with zero bytes still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}

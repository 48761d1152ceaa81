/*
 * Drives the sample auto attendant from a test phone and checks what each menu key leads to
 * through the runner's log, local files and stub servers. The first test runs an SMTP server on
 * port 25 and an HTTP server on port 8000 around the call. It walks the menu with keys sent both
 * as SIP INFO and as RFC 2833 events, records a tone, and checks the kept file, the mail and the
 * script's log. The other two tests check that a tts prompt is made once and reused across calls,
 * and that a transfer reaches the echo account.
 */
package com.garvovia.echovoicemail.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvovia.echovoicemail.AudioCheck;
import com.garvovia.echovoicemail.ServiceRunner;
import com.garvovia.echovoicemail.TestPhone;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The sample auto attendant from the program's start: menu keys by SIP INFO and RFC 2833, a script
 * and a URL whose reply is an action, a recording kept by copyfile and mailed, a tts prompt, and a
 * transfer to the echo account.
 */
public class AutoAttendantServiceTest {

    @Test
    public void keysWalkTheMenuAndTheRecordingIsKeptAndMailed() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        smtp.start();
        // Every path gets the same 200 reply, an action that sends the caller back to the main
        // menu, which is what key 5 is expected to trigger.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        web.createContext("/", exchange -> {
            byte[] reply = "<ACTION><goto>main</goto></ACTION>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        web.start();
        try (ServiceRunner runner = new ServiceRunner(config -> config).start().registered(); TestPhone phone = new TestPhone("alice")) {
            assertEquals(200, phone.call("attendant@example.test"));
            // The sleeps let the menu reach each level before the next key arrives.
            Thread.sleep(1500);
            phone.sendInfoDtmf("3");                       // second level: tts prompt
            assertEquals(1, runner.waitFor("callTts", 1, 10000));
            Thread.sleep(1000);
            phone.sendRfc2833("9");                        // %previous%: back to main
            Thread.sleep(1000);
            phone.sendInfoDtmf("3");
            Thread.sleep(1000);
            phone.sendInfoDtmf("4");                       // the script, given caller and key
            Thread.sleep(1000);
            phone.sendInfoDtmf("5");                       // the URL's reply: back to main
            Thread.sleep(1500);
            phone.sendRfc2833("2");                        // leave a message
            Thread.sleep(1500);
            // A 2 s tone at 700 Hz is the message; more than 1000 ms of it has to survive in the
            // kept copy.
            phone.play(AudioCheck.tone(runner.m_dir.resolve("tone.wav"), 700, 2).toString());
            phone.sendInfoDtmf("11");                      // '#' ends the recording
            assertTrue(smtp.waitForIncomingEmail(20000, 1));
            Path kept;
            // Takes whichever file comes first in data/kept, so the directory is expected to hold
            // just this recording.
            try (Stream<Path> files = Files.list(runner.m_dir.resolve("data/kept"))) {
                kept = files.findFirst().orElseThrow();
            }
            assertTrue(AudioCheck.toneMillis(kept, 700) > 1000);
            // The log has to show the caller and the key the script was given, as in " alice 4".
            assertTrue(Files.readString(runner.m_dir.resolve("data/executable.log")).contains(" alice 4"));
            phone.hangup();
        } finally {
            smtp.stop();
            web.stop(0);
        }
    }

    @Test
    public void ttsPromptIsGeneratedOnceAndPlayedOnEachCall() throws Exception {
        String played = "treatmentDoneNotification with source id Treatment [file=";
        // Queues audio/beep.wav ahead of the tts sentence in the prompt.
        try (ServiceRunner runner = new ServiceRunner(config -> config.replace("<playaudiofile>tts=",
                "<playaudiofile>audio/beep.wav;tts=")).start().registered()) {
            for (int call = 1; call <= 2; call++) {
                // Each call uses a new user name, dave1 then dave2, and a phone of its own.
                try (TestPhone phone = new TestPhone("dave" + call)) {
                    assertEquals(200, phone.call("attendant@example.test"));
                    Thread.sleep(1500);
                    phone.sendInfoDtmf("3");
                    String ttsDone = played + runner.m_dir.resolve("audio/tts");
                    // The count of played tts files rises by one per call, so the call number is
                    // the count to wait for.
                    assertEquals(call, runner.waitFor(ttsDone, call, 20000));
                    // the file queued before the sentence plays first, also while it is generated
                    assertEquals(call, runner.waitFor("Callback treatmentDoneNotification for treatment Treatment [file="
                            + runner.m_dir.resolve("audio/beep.wav"), call, 0));
                    phone.hangup();
                }
            }
            // Over both calls the sentence was synthesized only once, and audio/tts holds a single
            // wav.
            assertEquals(1, runner.waitFor("callTts", 1, 0));
            try (Stream<Path> files = Files.list(runner.m_dir.resolve("audio/tts"))) {
                assertEquals(1, files.filter(p -> p.toString().endsWith(".wav")).count());
            }
        }
    }

    @Test
    public void transferRelaysAudioToTheEchoAccountAndBack() throws Exception {
        try (ServiceRunner runner = new ServiceRunner(config -> config).start().registered(); TestPhone phone = new TestPhone("bob")) {
            assertEquals(200, phone.call("attendant@example.test"));
            Thread.sleep(1500);
            phone.sendInfoDtmf("1");                       // transfer to echo
            Path heard = runner.m_dir.resolve("heard.wav");
            // Recording starts before the tone so the heard file covers the whole relayed echo.
            phone.m_media.startRecording(heard.toString(), "wav");
            Thread.sleep(4000);
            phone.play(AudioCheck.tone(runner.m_dir.resolve("tone.wav"), 600, 2).toString());
            assertTrue(phone.waitForBye(30));
            phone.m_media.stopRecording();
            // Of the 2 s tone at 600 Hz, more than 1.5 s has to come back through the transfer.
            assertTrue(AudioCheck.toneMillis(heard, 600) > 1500);
        }
    }
}

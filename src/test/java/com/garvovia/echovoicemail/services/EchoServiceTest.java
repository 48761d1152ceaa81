/*
 * Calls the echo account from a test phone and checks by tone detection what comes back. In the
 * default mode the caller's recording is played back and the service then hangs up. With repeat
 * set to 1 the audio is echoed live until the caller hangs up. A profile regex that the caller
 * does not match makes the call be declined with 606.
 */
package com.garvovia.echovoicemail.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvovia.echovoicemail.AudioCheck;
import com.garvovia.echovoicemail.ServiceRunner;
import com.garvovia.echovoicemail.TestPhone;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Echo test calls from the program's start: the caller hears its own recording played back, then a BYE.
 */
public class EchoServiceTest {

    @Test
    public void callerHearsItsRecordingThenBye() throws Exception {
        try (ServiceRunner runner = new ServiceRunner(config -> config).start().registered(); TestPhone phone = new TestPhone("alice")) {
            assertEquals(200, phone.call("echo@example.test"));
            Path heard = runner.m_dir.resolve("heard.wav");
            // Recording starts before the tone so that the playback falls inside the heard file.
            phone.m_media.startRecording(heard.toString(), "wav");
            Thread.sleep(4000);
            phone.play(AudioCheck.tone(runner.m_dir.resolve("tone.wav"), 600, 2).toString());
            assertTrue(phone.waitForBye(30));
            phone.m_media.stopRecording();
            // More than 1.5 s of the 2 s tone at 600 Hz has to be heard back.
            assertTrue(AudioCheck.toneMillis(heard, 600) > 1500);
        }
    }

    @Test
    public void repeatModeEchoesLiveUntilHangUp() throws Exception {
        try (ServiceRunner runner = new ServiceRunner(config -> config.replace("<repeat>0</repeat>", "<repeat>1</repeat>")).start().registered();
             TestPhone phone = new TestPhone("alice")) {
            assertEquals(200, phone.call("echo@example.test"));
            Thread.sleep(4000);
            Path heard = runner.m_dir.resolve("heard.wav");
            // Only the tone and the 500 ms after it are recorded, so the echo has to come back
            // live rather than after hang-up.
            phone.m_media.startRecording(heard.toString(), "wav");
            phone.play(AudioCheck.tone(runner.m_dir.resolve("tone.wav"), 600, 2).toString());
            Thread.sleep(500);
            phone.m_media.stopRecording();
            phone.hangup();
            assertTrue(AudioCheck.toneMillis(heard, 600) > 1500);
        }
    }

    @Test
    public void callNoProfileMatchesIsDeclinedWith606() throws Exception {
        try (ServiceRunner runner = new ServiceRunner(config -> config.replace("<id>echo-default</id>",
                "<id>echo-default</id><regex>From: bob@.*</regex>")).start().registered(); TestPhone phone = new TestPhone("alice")) {
            // The call comes from alice, so the From: bob@ regex leaves no matching profile.
            assertEquals(606, phone.call("echo@example.test"));
        }
    }
}

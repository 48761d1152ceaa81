/*
 * Leaves a voice mail for the voicemail account, naming one extra recipient in the
 * X-GarvoVia-VoicemailRecipients header. It then reads the mails that arrive at a local SMTP
 * server on port 25. Each of the two mails must name the caller in its subject and carry an MP3
 * attachment. The attachment is decoded back to WAV with the external lame tool and checked for
 * the recorded tone.
 */
package com.garvovia.echovoicemail.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvovia.echovoicemail.AudioCheck;
import com.garvovia.echovoicemail.ServiceRunner;
import com.garvovia.echovoicemail.TestPhone;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * Voice mail from the program's start: the message is mailed as an MP3 to the To address and to
 * each address of X-GarvoVia-VoicemailRecipients.
 */
public class VoiceMailServiceTest {

    @Test
    public void messageIsMailedAsMp3ToToAndHeaderRecipients() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        mail.start();
        try (ServiceRunner runner = new ServiceRunner(config -> config).start().registered(); TestPhone phone = new TestPhone("alice")) {
            assertEquals(200, phone.call("voicemail@example.test", "X-GarvoVia-VoicemailRecipients: bob@example.test"));
            Thread.sleep(3000);
            phone.play(AudioCheck.tone(runner.m_dir.resolve("tone.wav"), 600, 2).toString());
            // Hanging up ends the message, after which both mails are expected within 30 s.
            phone.hangup();
            assertTrue(mail.waitForIncomingEmail(30000, 2));
            Set<String> recipients = new TreeSet<>();
            for (MimeMessage message : mail.getReceivedMessages()) {
                // Only the first To address of each mail is collected; the sorted set makes the
                // final comparison independent of arrival order.
                recipients.add(message.getRecipients(Message.RecipientType.TO)[0].toString());
                assertTrue(message.getSubject().contains("alice@example.test"));
                // Body part 1, the second part, must be the attachment.
                Part attachment = ((Multipart) message.getContent()).getBodyPart(1);
                assertTrue(attachment.getFileName().endsWith(".mp3"));
                Path mp3 = runner.m_dir.resolve("message.mp3");
                Files.write(mp3, attachment.getInputStream().readAllBytes());
                Path wav = runner.m_dir.resolve("message.wav");
                // lame has to be found on the PATH; exit code 0 means the decode succeeded.
                assertEquals(0, new ProcessBuilder("lame", "--quiet", "--decode", mp3.toString(), wav.toString()).start().waitFor());
                assertTrue(AudioCheck.toneMillis(wav, 600) > 1500);
            }
            assertEquals(Set.of("bob@example.test", "voicemail@example.test"), recipients);
        } finally {
            mail.stop();
        }
    }
}

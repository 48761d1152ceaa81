/*
 * Exercises conference rooms of the sample store through test phones. It covers joining by an id
 * in the To address or by keys, declining calls that match no profile, and relaying in-dialog
 * MESSAGE and INFO between participants. It also covers recording, and a caller who waits for a
 * room that the store starts and later stops. got polls the requests a phone has received, because
 * relayed messages arrive at no fixed time, and the runner's log confirms what the service did.
 */
package com.garvovia.echovoicemail.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvovia.echovoicemail.ServiceRunner;
import com.garvovia.echovoicemail.TestPhone;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sip.message.Request;

import org.junit.jupiter.api.Test;

/**
 * Conference calls from the program's start (sample store: 1234 started, 5678 not started).
 */
public class ConferenceServiceTest {

    /** Waits until the phone got a request of that method whose body contains text. */
    private static boolean got(TestPhone phone, String method, String text, long seconds) throws InterruptedException {
        // With seconds set to 0 the do-while still looks once, so got with 0 is an immediate
        // check.
        long end = System.currentTimeMillis() + seconds * 1000;
        do {
            for (Request request : phone.received(method)) {
                // Requests without a body are skipped; the body is decoded with the platform
                // charset.
                if (request.getRawContent() != null && new String(request.getRawContent()).contains(text)) {
                    return true;
                }
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Test
    public void joinsByToIdAndByDtmf() throws Exception {
        try (ServiceRunner runner = new ServiceRunner(config -> config).start().registered(); TestPhone alice = new TestPhone("alice"); TestPhone bob = new TestPhone("bob")) {
            assertEquals(200, alice.call("conference*1234@example.test"));
            // The 200 OK names the room that was joined in its X-GarvoVia-Conference header.
            assertTrue(alice.answer().getHeader("X-GarvoVia-Conference").toString().contains("id=1234"));
            // An INFO that lists speakers is taken as the sign that the caller is in the room.
            assertTrue(got(alice, Request.INFO, "Speakers:", 30));
            assertEquals(1, runner.waitFor("Call was added to the room 1234", 1, 1000));

            assertEquals(200, bob.call("conference@example.test"));
            Thread.sleep(3000);
            // split("") yields one key per character, 1, 2, 3, 4 and #, each sent 300 ms after the
            // one before.
            for (String key : "1234#".split("")) {
                bob.sendInfoDtmf(key);
                Thread.sleep(300);
            }
            assertTrue(got(bob, Request.INFO, "Speakers:", 30));
            // The second add to room 1234 brings the count to 2.
            assertEquals(2, runner.waitFor("Call was added to the room 1234", 2, 1000));
        }
    }

    @Test
    public void callWithoutProfileAndBackgroundCallWithoutConferenceAreDeclined() throws Exception {
        // The regex narrows the default profile to calls whose To is conference@, so
        // conference*1234 matches no profile.
        try (ServiceRunner runner = new ServiceRunner(config -> config.replace("<id>conf-default</id>",
                "<id>conf-default</id><regex>To: conference@.*</regex>")).start().registered();
             TestPhone alice = new TestPhone("alice"); TestPhone bob = new TestPhone("bob"); TestPhone carol = new TestPhone("carol")) {
            assertEquals(606, alice.call("conference*1234@example.test"));
            // Bob asks for a background join of the started room but, like alice, matches no
            // profile.
            assertEquals(606, bob.call("conference*1234@example.test", "X-GarvoVia-Conference: id=1234,action=background"));
            // Carol matches the profile but asks for room 9999, which is not in the sample store.
            assertEquals(606, carol.call("conference@example.test", "X-GarvoVia-Conference: id=9999,action=background"));
        }
    }

    @Test
    public void roomRelaysMessagesAndSpeakersAndRecords() throws Exception {
        try (ServiceRunner runner = new ServiceRunner(config -> config).start().registered(); TestPhone alice = new TestPhone("alice"); TestPhone bob = new TestPhone("bob")) {
            // The participant ids a1 and b2 are what toid in X-GarvoVia-Message addresses.
            assertEquals(200, alice.call("conference*1234@example.test", "X-GarvoVia-Participant: id=a1"));
            assertTrue(got(alice, Request.INFO, "Speakers:", 30));
            assertEquals(200, bob.call("conference*1234@example.test", "X-GarvoVia-Participant: id=b2"));
            assertTrue(got(bob, Request.INFO, "Speakers:", 30));

            alice.sendInDialog(Request.MESSAGE, "text/plain", "hello room", "X-GarvoVia-Message: toid=all,private=false",
                    "X-GarvoVia-Conference: id=1234");
            assertTrue(got(bob, Request.MESSAGE, "hello room", 10));
            // A message to all is not echoed back to its sender; the one-second look comes after
            // bob has already got it.
            assertTrue(got(alice, Request.MESSAGE, "hello room", 1) == false);
            bob.sendInDialog(Request.MESSAGE, "text/plain", "just you", "X-GarvoVia-Message: toid=a1,private=true",
                    "X-GarvoVia-Conference: id=1234");
            assertTrue(got(alice, Request.MESSAGE, "just you", 10));

            // A speakers change from one participant comes back as an INFO to every member, the
            // sender included.
            bob.sendInDialog(Request.INFO, "text/plain", "", "X-GarvoVia-Conference: id=1234,speakers=alice;bob");
            assertTrue(got(alice, Request.INFO, "Speakers: alice;bob", 10));
            assertTrue(got(bob, Request.INFO, "Speakers: alice;bob", 10));

            // recordingdata is URL-encoded; 3 s of the room are recorded before stoprecord.
            alice.sendInDialog(Request.INFO, "text/plain", "", "X-GarvoVia-Conference: id=1234,action=record,recordingdata=meeting%201");
            Thread.sleep(3000);
            alice.sendInDialog(Request.INFO, "text/plain", "", "X-GarvoVia-Conference: id=1234,action=stoprecord");
            assertEquals(1, runner.waitFor("finishMeetingRecording conference=1234", 1, 30000));
            // Exactly one MP3 must be left in the room's directory.
            File[] mp3 = runner.m_dir.resolve("data/conference/conference/1234").toFile().listFiles((d, n) -> n.endsWith(".mp3"));
            assertEquals(1, mp3.length);
        }
    }

    @Test
    public void waitingCallerJoinsWhenStoreStartsConferenceAndIsEndedWhenItStops() throws Exception {
        try (ServiceRunner runner = new ServiceRunner(config -> config).start().registered(); TestPhone carol = new TestPhone("carol");
             TestPhone dave = new TestPhone("dave")) {
            Path store = runner.m_dir.resolve("config/conferences.xml");
            // The original store text, with 5678 not started, is kept to be written back at the
            // end.
            String waiting = Files.readString(store);
            assertEquals(200, dave.call("conference*5678@example.test"));
            Thread.sleep(6000);
            dave.hangup();                                 // the last one waiting: the room goes
            assertEquals(1, runner.waitFor("Closing the conference room for conference ID 5678", 1, 10000));
            assertEquals(200, carol.call("conference@example.test"));
            Thread.sleep(3000);
            // A first key sent while the prompt plays begins the id, and the following keys 678#
            // complete 5678.
            carol.sendInfoDtmf("5");                       // while the enter-id prompt plays
            Thread.sleep(4000);
            for (String key : "678#".split("")) {
                carol.sendInfoDtmf(key);
                Thread.sleep(300);
            }
            // waiting: the inactivity timer of the first key must not end the call 60 s later
            assertEquals(0, runner.waitFor("Timer fired", 1, 60000));
            // The room is not started yet, so no speakers INFO may have arrived.
            assertTrue(got(carol, Request.INFO, "Speakers:", 0) == false);
            // a JAIN-SIP dialog copies its last response's headers (the 200 OK's X-GarvoVia-Conference) into
            // new requests; a first INFO makes its 200 OK the last response
            carol.sendInfoDtmf("1");
            Thread.sleep(1000);

            // The replace matches only if the store has exactly one newline and four spaces
            // between the id and started tags; otherwise the file is written back unchanged and
            // the reload sees no start.
            Files.writeString(store, waiting.replace("<id>5678</id>\n    <started>0</started>", "<id>5678</id>\n    <started>1</started>"));
            // The modification time is set 2 s ahead here and 4 s ahead at the second write, so
            // each write leaves a later time than the one before.
            store.toFile().setLastModified(System.currentTimeMillis() + 2000);
            // reloadconfig asks the service to read the store again; with 5678 now started, carol
            // is expected to get a speakers INFO.
            carol.sendInDialog(Request.INFO, "text/plain", "", "X-GarvoVia-Conference: id=5678,action=reloadconfig");
            assertTrue(got(carol, Request.INFO, "Speakers:", 30));

            // Writing the original text back stops 5678, and the waiting caller must then get a
            // BYE.
            Files.writeString(store, waiting);
            store.toFile().setLastModified(System.currentTimeMillis() + 4000);
            carol.sendInDialog(Request.INFO, "text/plain", "", "X-GarvoVia-Conference: id=5678,action=reloadconfig");
            assertTrue(carol.waitForBye(30));
        }
    }
}

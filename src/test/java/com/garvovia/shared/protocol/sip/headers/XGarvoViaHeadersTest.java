/*
 * Checks that the X-GarvoVia Conference, VoicemailRecipients and Participant headers parse what
 * their toString writes, field by field. Conference values are comma-separated name=value pairs
 * whose order does not matter. Speaker and recipient lists are joined by semicolons. A header with
 * a non-numeric id or with the wrong name is reported invalid.
 */
package com.garvovia.shared.protocol.sip.headers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The X-GarvoVia headers read what they write, one value per comma-separated parameter.
 */
public class XGarvoViaHeadersTest {

    @Test
    public void conferenceHeaderIsParsed() {
        XGarvoViaConference header = new XGarvoViaConference(
                "X-GarvoVia-Conference: id=12,action=record,hash=ab12,recordingdata=a%20b,speakers=3;5\r\n");

        assertTrue(header.isValid());
        assertEquals(12, header.getId());
        assertEquals("record", header.getAction());
        assertEquals("ab12", header.getHash());
        // recordingdata is kept URL-encoded as sent; %20 is not decoded.
        assertEquals("a%20b", header.getRecordingData());
        assertEquals("3;5", header.getSpeakers());
        // A parameter that is absent reads back as null.
        assertNull(new XGarvoViaConference("X-GarvoVia-Conference: id=12").getSpeakers());
        // A non-numeric id makes the whole header invalid, even with a good action.
        assertFalse(new XGarvoViaConference("X-GarvoVia-Conference: id=twelve,action=record").isValid());
    }

    @Test
    public void conferenceHeaderRoundTrips() throws Exception {
        XGarvoViaConference header = new XGarvoViaConference();
        header.setId(7);
        header.setAction("merge");
        header.setSpeakers("1");

        XGarvoViaConference parsed = new XGarvoViaConference(header.toString());
        assertTrue(parsed.isValid());
        assertEquals(7, parsed.getId());
        assertEquals("merge", parsed.getAction());
        assertEquals("1", parsed.getSpeakers());
        // An extra callid parameter ahead of id is tolerated.
        parsed = new XGarvoViaConference("X-GarvoVia-Conference: callid=c1,id=7");
        assertTrue(parsed.isValid());
        assertEquals(7, parsed.getId());
    }

    @Test
    public void voicemailRecipientsHeaderRoundTrips() throws Exception {
        XGarvoViaVoicemailRecipients header = new XGarvoViaVoicemailRecipients();
        header.setRecipients("bob@example.test;carol@example.test");
        // The semicolon-joined list splits back into its addresses in their original order.
        String[] recipients = new XGarvoViaVoicemailRecipients(header.toString()).getListOfRecipients();
        assertEquals("bob@example.test", recipients[0]);
        assertEquals("carol@example.test", recipients[1]);
    }

    @Test
    public void participantHeaderRoundTrips() throws Exception {
        XGarvoViaParticipant header = new XGarvoViaParticipant();
        header.setId("p-42");
        // trim allows for a trailing line ending from toString.
        assertEquals("X-GarvoVia-Participant: id=p-42", header.toString().trim());

        XGarvoViaParticipant parsed = new XGarvoViaParticipant(header.toString());
        assertTrue(parsed.isValid());
        assertEquals("p-42", parsed.getId());
        // A header with another name is not valid as a Participant header, even though it has an
        // id.
        assertFalse(new XGarvoViaParticipant("X-GarvoVia-Conference: id=1").isValid());
    }
}

/*
 * Builds SIP messages with MessageUtilities on the NIST JAIN-SIP stack and checks the headers that
 * registrars and peers read. These are the REGISTER's target, tags, Contact, Via, CSeq and
 * Expires; the shape of an INVITE and an INFO; the Contact derived from the address a request was
 * built with; and a digest Authorization without qop. The tests also check address and SDP port
 * extraction. Each test gets a fresh utilities object and Call-ID from setUp.
 */
package com.garvovia.shared.protocol.sip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.sip.SipFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The forms of the messages the services send, as registrars and peers see them.
 */
public class MessageUtilitiesTest {
    /**
     * Session-level SDP without media lines; the tests append the m= lines they need.
     */
    private static final String SDP = "v=0\r\no=- 1 1 IN IP4 10.0.0.2\r\ns=-\r\nc=IN IP4 10.0.0.2\r\nt=0 0\r\n";

    private MessageUtilities m_utils;
    private CallIdHeader m_callId;

    @BeforeEach
    public void setUp() throws Exception {
        SipFactory factory = SipFactory.getInstance();
        // The gov.nist path selects the NIST implementation of JAIN-SIP.
        factory.setPathName("gov.nist");
        m_utils = new MessageUtilities(factory, "");
        m_callId = m_utils.getHeaderFactory().createCallIdHeader("abc@10.0.0.1");
    }

    @Test
    public void registerTargetsTheDomainAndBindsThisAgent() throws Exception {
        Request register = m_utils.createRegister("example.com", "echo@example.com", "echo@example.com", 12,
                m_callId, "Echo Service", "10.0.0.1", 5070, "UDP", 60);

        // The Request-URI is the bare domain, not the account.
        assertEquals("sip:example.com", register.getRequestURI().toString());
        FromHeader from = (FromHeader) register.getHeader(FromHeader.NAME);
        // A new REGISTER carries a From tag but no To tag.
        assertNotNull(from.getTag());
        assertEquals("Echo Service", from.getAddress().getDisplayName());
        assertEquals("echo@example.com", MessageUtilities.extractAddress(from.getAddress()));
        ToHeader to = (ToHeader) register.getHeader(ToHeader.NAME);
        assertNull(to.getTag());
        SipURI contact = (SipURI) ((ContactHeader) register.getHeader(ContactHeader.NAME)).getAddress().getURI();
        assertEquals("echo", contact.getUser());
        assertEquals("10.0.0.1", contact.getHost());
        assertEquals(5070, contact.getPort());
        // The Contact transport comes out lowercased although "UDP" was passed, while Via keeps
        // the case given.
        assertEquals("udp", contact.getTransportParam());
        ViaHeader via = (ViaHeader) register.getHeader(ViaHeader.NAME);
        assertEquals("10.0.0.1", via.getHost());
        assertEquals(5070, via.getPort());
        assertEquals("UDP", via.getTransport());
        CSeqHeader cseq = (CSeqHeader) register.getHeader(CSeqHeader.NAME);
        assertEquals(12, cseq.getSeqNumber());
        assertEquals(Request.REGISTER, cseq.getMethod());
        // The last argument, 60, becomes the Expires value.
        assertEquals(60, ((ExpiresHeader) register.getHeader(ExpiresHeader.NAME)).getExpires());
    }

    @Test
    public void inviteOpensADialogWithoutContact() throws Exception {
        Request invite = m_utils.createRequest("bob@example.com", "room7@10.0.0.1", Request.INVITE, m_callId, 5,
                "10.0.0.1", 5070, "udp", "GarvoVia Conference Service");

        assertEquals("sip:bob@example.com", invite.getRequestURI().toString());
        assertNotNull(((FromHeader) invite.getHeader(FromHeader.NAME)).getTag());
        assertNull(((ToHeader) invite.getHeader(ToHeader.NAME)).getTag());
        // Unlike the REGISTER, the INVITE is built without a Contact header.
        assertNull(invite.getHeader(ContactHeader.NAME));
        // Max-Forwards is set to 70.
        assertEquals(70, ((MaxForwardsHeader) invite.getHeader(MaxForwardsHeader.NAME)).getMaxForwards());

        // Without the display-name argument the request is still built, and its Request-URI again
        // comes from the first argument.
        Request info = m_utils.createRequest("example.com", "echo@example.com", Request.INFO, m_callId, 6,
                "10.0.0.1", 5070, "UDP");
        assertEquals("sip:example.com", info.getRequestURI().toString());
    }

    @Test
    public void responsesAndContactsUseTheRememberedAddress() throws Exception {
        Request invite = m_utils.createRequest("bob@example.com", "echo@example.com", Request.INVITE, m_callId, 5,
                "10.0.0.9", 5072, "udp", null);
        // The response to that INVITE gets no Contact either.
        Response ok = m_utils.createResponse(Response.OK, invite);
        assertNull(ok.getHeader(ContactHeader.NAME));

        SipURI contact = (SipURI) m_utils.createContactHeader("echo@example.com", "UDP").getAddress().getURI();
        assertEquals("sip:echo@10.0.0.9:5072;transport=udp", contact.toString());
    }

    @Test
    public void authorizationCarriesNoQop() throws Exception {
        // Although "auth" is among the arguments, the header must leave out qop, cnonce and nc,
        // the plain digest form.
        AuthorizationHeader auth = m_utils.createAuthorizationHeader("Digest", "n1", "example.com", "auth", "op",
                null, "echo", m_utils.createRequestUri("example.com"));

        String text = auth.toString();
        assertTrue(text.startsWith("Authorization: Digest"), text);
        assertTrue(text.contains("username=\"echo\"") && text.contains("nonce=\"n1\"") && text.contains("opaque=\"op\""), text);
        assertFalse(text.contains("qop") || text.contains("cnonce") || text.contains("nc="), text);
    }

    @Test
    public void addressesAndPortsAreExtracted() throws Exception {
        assertEquals("bob@example.com", MessageUtilities.extractAddress(
                m_utils.getAddressFactory().createAddress("\"Bob\" <sip:bob@example.com:5080;transport=udp>")));
        // A null address gives an empty string, not null.
        assertEquals("", MessageUtilities.extractAddress(null));

        // The port comes from the audio m= line even when a video line precedes it: 40000, not
        // 40002.
        assertEquals(40000, m_utils.getPort(SDP + "m=video 40002 RTP/AVP 96\r\nm=audio 40000 RTP/AVP 0\r\n", "audio"));
        // Without an audio line the result is -1.
        assertEquals(-1, m_utils.getPort(SDP + "m=video 40002 RTP/AVP 96\r\n", "audio"));
    }
}

package com.garvovia.shared.protocol.sip;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ThreadLocalRandom;

import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sip.InvalidArgumentException;
import javax.sip.PeerUnavailableException;
import javax.sip.SipFactory;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Builds the SIP messages and headers of one service. One instance is shared by the service's
 * threads. The local IP and SIP port given to createRegister/createRequest are remembered for
 * createContactHeader.
 */
public class MessageUtilities {
    private static final String ALLOWED_METHODS = "INVITE, ACK, CANCEL, BYE, INFO, NOTIFY, MESSAGE, REFER";
    private static final int MAX_FORWARDS = 70;

    private final HeaderFactory m_headerFactory;
    private final AddressFactory m_addressFactory;
    private final MessageFactory m_messageFactory;
    private volatile String m_localIp;
    private volatile int m_localPort;

    /**
     * @param unused always "" at the call sites; its meaning is unknown, so it is not used
     */
    public MessageUtilities(SipFactory sipFactory, String unused) throws PeerUnavailableException {
        m_headerFactory = sipFactory.createHeaderFactory();
        m_addressFactory = sipFactory.createAddressFactory();
        m_messageFactory = sipFactory.createMessageFactory();
    }

    public HeaderFactory getHeaderFactory() {
        return m_headerFactory;
    }

    public AddressFactory getAddressFactory() {
        return m_addressFactory;
    }

    /** A random starting CSeq, 1..9999. */
    public static long generateCSeq() {
        return ThreadLocalRandom.current().nextInt(1, 10000);
    }

    public static String createTag() {
        return Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
    }

    /** The methods this UA handles, for an Allow header. */
    public static String getAllowedMethods() {
        return ALLOWED_METHODS;
    }

    /**
     * Returns "user@host" of the address (just "host" without a user), without scheme, display
     * name, port or parameters; "" for null.
     */
    public static String extractAddress(Address address) {
        if (address == null || address.getURI() == null) {
            return "";
        }
        URI uri = address.getURI();
        if (uri instanceof SipURI) {
            SipURI sipUri = (SipURI) uri;
            return sipUri.getUser() == null ? sipUri.getHost() : sipUri.getUser() + "@" + sipUri.getHost();
        }
        String text = uri.toString();
        return text.substring(text.indexOf(':') + 1);
    }

    /** A bare response; the caller adds the To tag, Contact and body. */
    public Response createResponse(int status, Request request) throws ParseException {
        return m_messageFactory.createResponse(status, request);
    }

    /**
     * Contact of this UA: &lt;sip:userpart@localIp:port;transport=...&gt;, with the IP and port of
     * the last createRegister/createRequest. user may be "name@domain"; only the name is used.
     */
    public ContactHeader createContactHeader(String user, String transport) throws ParseException {
        String userPart = user.contains("@") ? user.substring(0, user.indexOf('@')) : user;
        SipURI uri = m_addressFactory.createSipURI(userPart, m_localIp);
        uri.setPort(m_localPort);
        uri.setTransportParam(transport.toLowerCase());
        return m_headerFactory.createContactHeader(m_addressFactory.createAddress(uri));
    }

    public ContentTypeHeader createContentTypeHeader(String type, String subType) throws ParseException {
        return m_headerFactory.createContentTypeHeader(type, subType);
    }

    /**
     * A request outside any dialog: Request-URI sip:to, From &lt;sip:from&gt; with a new tag and
     * displayName (if not null), To &lt;sip:to&gt; without tag, Via localIp:port, Max-Forwards 70 and
     * no Contact. to may be "user@host", a bare host or start with "sip:".
     */
    public Request createRequest(String to, String from, String method, CallIdHeader callId, long cseq,
            String localIp, int port, String transport, String displayName) throws ParseException, InvalidArgumentException {
        rememberLocal(localIp, port);
        FromHeader fromHeader = createFromHeader(displayName, toSipUri(from));
        ToHeader toHeader = m_headerFactory.createToHeader(m_addressFactory.createAddress(toSipUri(to)), null);
        return buildRequest(toSipUri(to), method, callId, cseq, fromHeader, toHeader, localIp, port, transport);
    }

    public Request createRequest(String to, String from, String method, CallIdHeader callId, long cseq,
            String localIp, int port, String transport) throws ParseException, InvalidArgumentException {
        return createRequest(to, from, method, callId, cseq, localIp, port, transport, null);
    }

    /**
     * A REGISTER to sip:registrar with From "name" &lt;sip:fromUser&gt; and a new tag, To
     * &lt;sip:toUser&gt;, the Contact of this UA and Expires (0 deregisters).
     */
    public Request createRegister(String registrar, String fromUser, String toUser, long cseq, CallIdHeader callId,
            String name, String localIp, int port, String transport, int expires) throws ParseException, InvalidArgumentException {
        rememberLocal(localIp, port);
        FromHeader fromHeader = createFromHeader(name, toSipUri(fromUser));
        ToHeader toHeader = m_headerFactory.createToHeader(m_addressFactory.createAddress(toSipUri(toUser)), null);
        Request register = buildRequest(toSipUri(registrar), Request.REGISTER, callId, cseq, fromHeader, toHeader,
                localIp, port, transport);
        register.setHeader(createContactHeader(fromUser, transport));
        register.setHeader(m_headerFactory.createExpiresHeader(expires));
        return register;
    }

    /**
     * A Digest Authorization header without response. qop and cnonce are left out on purpose: the
     * caller sets the plain RFC 2617 digest, so nc/cnonce/qop would make the server check another one.
     */
    public AuthorizationHeader createAuthorizationHeader(String scheme, String nonce, String realm, String qop,
            String opaque, String cnonce, String username, URI uri) throws ParseException {
        AuthorizationHeader header = m_headerFactory.createAuthorizationHeader(scheme);
        header.setUsername(username);
        header.setRealm(realm);
        header.setNonce(nonce);
        header.setURI(uri);
        header.setAlgorithm("MD5");
        if (opaque != null) {
            header.setOpaque(opaque);
        }
        return header;
    }

    /** sip: URI from "user@host", a bare host or a "sip:..." string. */
    public SipURI createRequestUri(String address) throws ParseException {
        return toSipUri(address);
    }

    /** A From header with the display name (if not null) and a new tag. */
    public FromHeader createFromHeader(String displayName, SipURI uri) throws ParseException {
        Address address = m_addressFactory.createAddress(uri);
        if (displayName != null && !displayName.isEmpty()) {
            address.setDisplayName(displayName);
        }
        return m_headerFactory.createFromHeader(address, createTag());
    }

    /**
     * The port of the first m= line of the given media type, or -1 when there is none.
     *
     * @throws SdpException when the SDP cannot be parsed
     */
    public int getPort(String sdp, String media) throws SdpException {
        // The RI parser loops forever on a blank SDP and throws runtime exceptions on some
        // malformed ones, so both are turned into an SdpException here.
        if (sdp == null || sdp.trim().isEmpty()) {
            throw new SdpException("Empty SDP");
        }
        Vector<?> descriptions;
        try {
            SessionDescription session = SdpFactory.getInstance().createSessionDescription(sdp);
            descriptions = session.getMediaDescriptions(false);
        } catch (RuntimeException e) {
            throw new SdpException("Unparseable SDP", e);
        }
        if (descriptions != null) {
            for (Object description : descriptions) {
                Media m = ((MediaDescription) description).getMedia();
                if (media.equalsIgnoreCase(m.getMediaType())) {
                    return m.getMediaPort();
                }
            }
        }
        return -1;
    }

    private void rememberLocal(String localIp, int port) {
        m_localIp = localIp;
        m_localPort = port;
    }

    private SipURI toSipUri(String address) throws ParseException {
        String value = address.trim();
        if (value.regionMatches(true, 0, "sip:", 0, 4)) {
            value = value.substring(4);
        }
        int at = value.lastIndexOf('@');
        if (at < 0) {
            return m_addressFactory.createSipURI(null, value);
        }
        return m_addressFactory.createSipURI(value.substring(0, at), value.substring(at + 1));
    }

    private Request buildRequest(URI requestUri, String method, CallIdHeader callId, long cseq, FromHeader from,
            ToHeader to, String localIp, int port, String transport) throws ParseException, InvalidArgumentException {
        CSeqHeader cseqHeader = m_headerFactory.createCSeqHeader(cseq, method);
        List<ViaHeader> vias = new ArrayList<>();
        vias.add(m_headerFactory.createViaHeader(localIp, port, transport.toUpperCase(), null));
        MaxForwardsHeader maxForwards = m_headerFactory.createMaxForwardsHeader(MAX_FORWARDS);
        return m_messageFactory.createRequest(requestUri, method, callId, cseqHeader, from, to, vias, maxForwards);
    }
}

package com.garvovia.echovoicemail.core;

import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;

/**
 * Callbacks through which SipLayer passes incoming SIP traffic to a service. Requests come with
 * the server transaction created for them, one method per request type. Responses carry no
 * transaction; only the two that registration needs are delivered: REGISTER 200 OK and 401
 * Unauthorized. Implementations are expected to answer within the given transaction.
 */
public interface ISipMessageProcessor {
    /**
     * Handles INVITE requests received by SipLayer.
     * @param requestEvent ReuqestEvent received by SipLayer
     * @param serverTransaction ServerTransaction created for the received request
     */
    void processInvite(RequestEvent requestEvent, ServerTransaction serverTransaction);

    /**
     * Handles ACK request received by SipLayer.
     * @param requestEvent ReuqestEvent received by SipLayer
     * @param serverTransaction ServerTransaction created for the received request
     */
    void processAck(RequestEvent requestEvent, ServerTransaction serverTransaction);

    /**
     * Handles BYE request received by SipLayer.
     * @param requestEvent ReuqestEvent received by SipLayer
     * @param serverTransaction ServerTransaction created for the received request
     */
    void processBye(RequestEvent requestEvent, ServerTransaction serverTransaction);

    /**
     * Handles CANCEL request received by SipLayer.
     * @param requestEvent ReuqestEvent received by SipLayer
     * @param serverTransaction ServerTransaction created for the received request
     */
    void processCancel(RequestEvent requestEvent, ServerTransaction serverTransaction);

    /**
     * Handles NOTIFY request received by SipLayer.
     * @param requestEvent ReuqestEvent received by SipLayer
     * @param serverTransaction ServerTransaction created for the received request
     */
    void processNotify(RequestEvent requestEvent, ServerTransaction serverTransaction);

    /**
     * Handles INFO request received by SipLayer.
     * @param requestEvent ReuqestEvent received by SipLayer
     * @param serverTransaction ServerTransaction created for the received request
     */
    void processInfo(RequestEvent requestEvent, ServerTransaction serverTransaction);

    /**
     * Handles MESSAGE request received by SipLayer.
     * @param requestEvent ReuqestEvent received by SipLayer
     * @param serverTransaction ServerTransaction created for the received request
     */
    void processMessage(RequestEvent requestEvent, ServerTransaction serverTransaction);

    /**
     * Handles REGISTER 200 OK response received by SipLayer.
     * @param responseEvent ResponseEvent received by SipLayer
     */
    void processRegisterOK(ResponseEvent responseEvent);

    /**
     * Handles 401 Unauthorized response received by SipLayer.
     * @param responseEvent ResponseEvent received by SipLayer
     */
    void processUnauthorized(ResponseEvent responseEvent);
}

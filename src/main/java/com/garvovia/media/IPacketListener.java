package com.garvovia.media;

import com.sun.voip.RtpSocket;

/**
 * Receives every RTP datagram read from a socket. The data array is a copy holding exactly the
 * received bytes, and sourceSocket tells which socket it arrived on.
 */
public interface IPacketListener
{
    void packetReceived(byte[] rtpPacketData, RtpSocket sourceSocket);
}

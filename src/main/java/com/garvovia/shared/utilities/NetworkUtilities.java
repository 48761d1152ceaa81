package com.garvovia.shared.utilities;

import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ThreadLocalRandom;

public final class NetworkUtilities {
    private NetworkUtilities() {
    }

    /**
     * Returns the dotted IP of the local interface that routes to the destination host. Connecting
     * a UDP socket sends nothing; it only makes the system choose the route. When that gives the
     * wildcard address, the local host address is used, or, if that is a loopback, the first
     * non-loopback IPv4 address of any interface.
     */
    public static String getLocalIPAddress(String destination) throws UnknownHostException, SocketException {
        InetAddress local;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName(destination), 5060));
            local = socket.getLocalAddress();
        }
        if (local == null || local.isAnyLocalAddress()) {
            local = InetAddress.getLocalHost();
            if (local.isLoopbackAddress()) {
                InetAddress found = findNonLoopbackIPv4();
                if (found != null) {
                    local = found;
                }
            }
        }
        return local.getHostAddress();
    }

    private static InetAddress findNonLoopbackIPv4() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces == null) {
            return null;
        }
        for (NetworkInterface networkInterface : Collections.list(interfaces)) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address;
                }
            }
        }
        return null;
    }

    /**
     * URL-decodes s. Returns null for null, and s unchanged when the encoding is not supported.
     */
    public static String URLDecode(String s, String enc) {
        if (s == null) {
            return null;
        }
        try {
            return URLDecoder.decode(s, enc);
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Returns an even port in 49152..65532, so port + 1 (RTCP) is still a dynamic port.
     */
    public static int generateRandomPortNumber() {
        return (49152 + ThreadLocalRandom.current().nextInt(16382)) & ~1;
    }
}

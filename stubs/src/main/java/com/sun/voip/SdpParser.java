// Stand-in for the media library's SdpParser: reads the c= host, m=audio port and telephone-event payload.
package com.sun.voip;

import java.text.ParseException;

public class SdpParser {

    public SdpParser() {
    }

    public SdpInfo parseSdp(String sdp) throws ParseException {
        if (sdp == null) {
            throw new ParseException("No SDP", 0);
        }
        String host = null;
        int port = -1;
        int eventPayload = -1;
        boolean inAudio = false;
        String[] lines = sdp.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.length() < 2 || line.charAt(1) != '=') {
                throw new ParseException("Malformed SDP line: " + line, i);
            }
            String[] fields = line.substring(2).trim().split("\\s+");
            if (line.startsWith("m=")) {
                inAudio = line.startsWith("m=audio ");
                if (inAudio) {
                    if (fields.length < 3) {
                        throw new ParseException("Malformed media line: " + line, i);
                    }
                    port = parseNumber(fields[1].split("/")[0], i);
                }
            } else if (line.startsWith("c=") && (host == null || inAudio)) {
                if (fields.length < 3) {
                    throw new ParseException("Malformed connection line: " + line, i);
                }
                host = fields[2].split("/")[0];
            } else if (inAudio && line.startsWith("a=rtpmap:") && fields.length >= 2
                    && fields[1].toLowerCase().startsWith("telephone-event/")) {
                eventPayload = parseNumber(fields[0].substring(7), i);
            }
        }
        if (host == null || port < 0) {
            throw new ParseException("SDP has no connection address or audio port", 0);
        }
        return new SdpInfo(host, port, eventPayload);
    }

    private static int parseNumber(String text, int line) throws ParseException {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new ParseException("Bad number in SDP: " + text, line);
        }
    }
}

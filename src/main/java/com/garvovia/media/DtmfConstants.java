/*
 * Shared string constants for DTMF relay, kept in a final class.
 */
package com.garvovia.media;

public final class DtmfConstants {
    public static final String DTMF_RELAY = "dtmf-relay";
    public static final String SIGNAL = "Signal";
}

/*
 * Three DTMF delivery types, passed with each detected digit to DtmfListener.
 */
package com.garvovia.media;

public enum DtmfType
{
    SIP_INFO,
    INBAND,
    RFC_2833
}

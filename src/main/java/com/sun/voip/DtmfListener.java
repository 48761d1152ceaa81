package com.sun.voip;

import com.garvovia.media.DtmfType;

/**
 * Create an instance of this class to do something when
 * a DTMF digit is detected.
 */
public interface DtmfListener {

    /**
     * Called once per detected digit, with the transport it arrived on.
     */
    void dtmfDetected(String digit, DtmfType type);
    
}

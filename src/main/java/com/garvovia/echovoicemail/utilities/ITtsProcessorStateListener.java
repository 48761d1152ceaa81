/*
 * Callback told which treatment's sentence audio has been generated.
 */
package com.garvovia.echovoicemail.utilities;

import com.garvovia.media.Treatment;

public interface ITtsProcessorStateListener {

    void sentenceGenerated(Treatment treatment);
}

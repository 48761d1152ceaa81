// Stand-in for the media library's TreatmentDoneListener: told when a played treatment has ended.
package com.sun.voip;

public interface TreatmentDoneListener {

    void treatmentDoneNotification(TreatmentManager treatmentManager);
}

/*
 * Declares a lookup that returns the conference event for a numeric conference id, possibly
 * throwing IOException.
 */
package com.garvovia.echovoicemail.conference;

import com.garvovia.echovoicemail.conference.xml.ConferenceEvent;

import java.io.IOException;

public interface IConferenceManager {
    public ConferenceEvent getConference(int id) throws IOException;
}

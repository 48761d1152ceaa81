package com.garvovia.echovoicemail.conference;

/*
 * Interface that clients use to subscribe to the events fired by ConferenceManager
 * */
public interface IConferenceEventChangeListener {
    /*
    * Event that notifies that the conference has started
    * */
    public void conferenceStarted();

    /*
    * Event that notifies that the conference has stopped
    * */
    public void conferenceStopped();

    /*
    * Event that notifies that the values in conference has changed
    * */
    public void conferenceValuesChanged();
}

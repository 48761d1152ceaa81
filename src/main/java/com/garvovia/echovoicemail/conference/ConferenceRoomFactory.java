package com.garvovia.echovoicemail.conference;

import com.garvovia.echovoicemail.conference.xml.ConferenceEvent;

import java.io.IOException;
import java.util.Hashtable;

/*
* Factory that produces the objects of ConferenceRoom class
* The factory is a singleton and keeps one conference room per conference.
* Conference room represents the background call and maintains the
* speaker and participant list.
* */
public class ConferenceRoomFactory{
    private static ConferenceRoomFactory instance = new ConferenceRoomFactory();
    private Hashtable<Integer, ConferenceRoom> m_conferenceRooms = new Hashtable<Integer, ConferenceRoom>();

    /*
    * Private constructor to prevent singleton class to
    * be initialized from outside
    * */
    private ConferenceRoomFactory(){}

    /*
    * Returns the instance of Conference room factory
    * */
    public static ConferenceRoomFactory getInstance(){
        return instance;
    }

    /*
    * Creates one conference room for given conferenceEvent
    * There shall be only one conference room per conference
    * @param conferenceEvent
    * */
    public void createConferenceRoom(ConferenceEvent conferenceEvent){
        ConferenceRoom cRoom = new ConferenceRoom(conferenceEvent);
        // The room is built outside the lock; a room already stored for the same ID is replaced.
        synchronized (m_conferenceRooms) {
            getInstance().m_conferenceRooms.put(conferenceEvent.getID(), cRoom);
        }
    }

    /*
    * Destroys the conference room
    * @param conferenceId
    * */
    public void destroyConferenceRoom(int conferenceId){
        ConferenceRoom cRoom = null;
        synchronized (m_conferenceRooms) {
            // Removed under the lock, closed outside it so a slow close does not block other
            // lookups.
            cRoom = getInstance().m_conferenceRooms.remove(conferenceId);
        }

        // An unknown ID does nothing.
        if (cRoom != null) {
            cRoom.close();
        }
    }

    /*
    * Returns the conference room, creating it when the conference exists. Synchronized, so two
    * callers of a new conference get the same room.
    * @param conferenceId
    * */
    public synchronized ConferenceRoom getConferenceRoom(int conferenceId){
        boolean roomExists = false;
        synchronized (m_conferenceRooms) {
            roomExists = getInstance().m_conferenceRooms.containsKey(conferenceId);
        }

        if (!roomExists) {
            // Returns null when the conference is unknown or the manager cannot be reached.
            try {
                ConferenceEvent ce = ConferenceManager.getInstance().getConference(conferenceId);
                if(ce != null) {
                    createConferenceRoom(ce);
                }
            } catch (IOException e) {
            }
        }

        return getInstance().m_conferenceRooms.get(conferenceId);
    }

}

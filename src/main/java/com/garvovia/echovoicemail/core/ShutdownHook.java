/*
 * Stops every started service when the JVM shuts down: the constructor copies the non-null entries
 * of the given list, and run calls stop on each in list order.
 */
package com.garvovia.echovoicemail.core;

import com.garvovia.echovoicemail.services.base.SipMessageProcessorImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Shutdown hook that stops all started services when the JVM exits.
 */
public class ShutdownHook extends Thread {
    private List<SipMessageProcessorImpl> processesToStop = new LinkedList<>();

    public ShutdownHook(ArrayList<SipMessageProcessorImpl> processes) {
        for(SipMessageProcessorImpl process : processes) {
            if (process != null) {
                processesToStop.add(process);
            }
        }
    }

    @Override
    public void run() {
        System.out.println("Shutdown thread is running");
        for (SipMessageProcessorImpl proc : processesToStop) {
            // Each stop is caught separately, so one service that fails to stop does not keep the
            // rest from stopping.
            try {
                proc.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

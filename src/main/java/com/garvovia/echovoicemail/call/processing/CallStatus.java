/*
 * Fixed set of call status values, each linked to the one declared before and after it. Callers
 * can walk them in declaration order through elements, first, last, next and prev, and size counts
 * the instances.
 */
package com.garvovia.echovoicemail.call.processing;

import java.util.Enumeration;

public final class CallStatus {

    private String  m_id;
    private CallStatus next;
    private CallStatus prev;
    /**
     * These statics must stay above the constants. Static initializers run in text order, so
     * moving them below would reset the count and links the constructors built.
     */
    private static int      upperBound = 0;
    private static CallStatus first    = null;
    private static CallStatus last     = null;

    private CallStatus(String id) {
          this.m_id = id;
          // Each constructor call appends to the static chain. With eight constants, size returns
          // 8, first is INVITE_RECEIVED and last is UNDEFINED.
          upperBound++;
          if (first == null)
            first = this;
          if (last != null) {
            this.prev = last;
            last.next = this;
          }
          last = this;
    }

    public static java.util.Enumeration elements() {
        return new java.util.Enumeration() {

          private CallStatus curr = first;

          public boolean hasMoreElements() {
            return (curr != null);
          }

          // Callers must check hasMoreElements first; past the end, curr is null and curr.next()
          // throws NullPointerException.
          public Object nextElement() {
            CallStatus c = curr;
            curr = curr.next();
            return c;
          }
        };

    }

    public String toString() {
        return this.m_id;
    }

    public static int size() { return upperBound; }

    public static CallStatus first() { return first; }

    public static CallStatus last() { return last; }

    public CallStatus prev() { return this.prev; }

    public CallStatus next() { return this.next; }
    
    public static final CallStatus INVITE_RECEIVED = new CallStatus("INVITE received");
    public static final CallStatus OK_SENT = new CallStatus("200 OK sent");
    public static final CallStatus ACK_RECEIVED = new CallStatus("ACK received");
    public static final CallStatus RECORDING = new CallStatus("Recording");
    public static final CallStatus ECHOING = new CallStatus("Echoing");
    public static final CallStatus BYE_RECEIVED = new CallStatus("BYE received");
    public static final CallStatus FINISHED = new CallStatus("Finished");
    public static final CallStatus UNDEFINED = new CallStatus("Undefined");
}

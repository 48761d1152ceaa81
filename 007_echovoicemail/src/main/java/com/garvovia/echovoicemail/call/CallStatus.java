package com.garvovia.echovoicemail.call;

import java.util.Enumeration;

/**
 * A type safe enumeration of call statuses
 */
public final class CallStatus {

	/** Identifier of this call status */
	private String id;
	/** Ordinal number of this call status */
	public final int ord;

	/** Previous call status */
	private CallStatus prev;
	/** Next call status */
	private CallStatus next;

	/** Running number to be used as a value of the ordinal property */
	private static int upperBound = 0;
	/** First call status */
	private static CallStatus first = null;
	/** Last call status */
	private static CallStatus last = null;

	/** A private constructor to prevent any other class from instantiating. */
	private CallStatus(String anID) {
		// The static fields upperBound, first and last are declared above the constants. Their
		// initializers therefore run before any constructor. Moving them below the constants would
		// reset them after the statuses were built.
		id = anID;
		// Ordinals follow declaration order from 0: INVITE_RECEIVED is 0 and UNDEFINED is 7, so
		// size() returns 8.
		ord = upperBound++;

		if (first == null) {
			first = this;
		}

		if (last != null) {
			prev = last;
			last.next = this;
		}
		last = this;
	}

	/**
	 * Return an <code>Enumeration</code> of <code>CallStatus</code>s.
	 */
	public static Enumeration elements() {
		// Walks the next links from the first status. Callers must check hasMoreElements() first,
		// because nextElement() past the end dereferences null.
		return new Enumeration() {
			private CallStatus curr = first;

			public boolean hasMoreElements() {
				return curr != null;
			}

			public Object nextElement() {
				CallStatus c = curr;
				curr = curr.next();
				return c;
			}
		};
	}

	public String toString() {
		return id;
	}

	/**
	 * Return the number of <code>CallStatus</code>s declared.
	 */
	public static int size() {
		return upperBound;
	}

	/**
	 * Return the first declared <code>CallStatus</code>.
	 */
	public static CallStatus first() {
		return first;
	}

	/**
	 * Return the last declared <code>CallStatus</code>.
	 */
	public static CallStatus last() {
		return last;
	}

	/**
	 * Return the <code>CallStatus</code> declared before this.
	 */
	public CallStatus prev() {
		return prev;
	}

	/**
	 * Return the <code>CallStatus</code> declared next to this.
	 */
	public CallStatus next() {
		return next;
	}

	// Definitions.

	/**
	 * INVITE request received
	 */
	public static final CallStatus INVITE_RECEIVED = new CallStatus("INVITE received");

	/**
	 * 200 OK response sent
	 */
	public static final CallStatus OK_SENT = new CallStatus("200 OK sent");

	/**
	 * ACK request received
	 */
	public static final CallStatus ACK_RECEIVED = new CallStatus("ACK received");

	/**
	 * Recording in progress
	 */
	public static final CallStatus RECORDING = new CallStatus("Recording");

	/**
	 * Echoing user's voice
	 */
	public static final CallStatus ECHOING = new CallStatus("Echoing");

	/**
	 * BYE request received
	 */
	public static final CallStatus BYE_RECEIVED = new CallStatus("BYE received");

	/**
	 * Call finished
	 */
	public static final CallStatus FINISHED = new CallStatus("Finished");

	/**
	 * Call status is undefined 
	 */
	public static final CallStatus UNDEFINED = new CallStatus("Undefined");
}

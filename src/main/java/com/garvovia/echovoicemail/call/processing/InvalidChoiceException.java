/*
 * Checked exception thrown by AutoAttendantState.getConditionalAction when no action matches the
 * given condition.
 */
package com.garvovia.echovoicemail.call.processing;

public class InvalidChoiceException extends Exception {
    
    private static final long serialVersionUID = 3097270096156949543L;

    public InvalidChoiceException(final String cause) {
        super(cause);
    }
}

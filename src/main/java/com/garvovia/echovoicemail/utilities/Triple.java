/*
 * Extends the pair with a third value of its own type, fixed at construction.
 */
package com.garvovia.echovoicemail.utilities;

public class Triple<S, T, K> extends Tuple<S, T> {

    private K m_value3;

    public Triple(S value1, T value2, K value3) {
        super(value1, value2);
        m_value3 = value3;
    }

    public K getValue3() {
        return m_value3;
    }
}

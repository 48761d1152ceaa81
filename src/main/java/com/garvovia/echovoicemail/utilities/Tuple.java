/*
 * Holds two values of independent types, fixed at construction and read through getters.
 */
package com.garvovia.echovoicemail.utilities;

public class Tuple<S, T> {

    private S m_value1;
    private T m_value2;

    public Tuple(S value1, T value2){
        m_value1 = value1;
        m_value2 = value2;
    }

    public S getValue1() {
        return m_value1;
    }

    public T getValue2() {
        return m_value2;
    }

}

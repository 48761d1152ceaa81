package com.garvovia.echovoicemail.configuration;

/**
 * Thrown when an expected configuration value is missing or malformed. It is unchecked, because
 * SettingsBase throws it from getters that declare nothing.
 */
public class SettingsException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public SettingsException(String message)
    {
        super(message);
    }
}

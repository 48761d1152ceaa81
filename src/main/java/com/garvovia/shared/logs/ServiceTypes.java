package com.garvovia.shared.logs;

/**
 * The services; each has its own log category, named as the constant.
 */
public enum ServiceTypes {
    echo,
    autoAttendant,
    voicemail,
    conference
}

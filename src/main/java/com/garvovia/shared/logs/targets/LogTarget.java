package com.garvovia.shared.logs.targets;

/**
 * Where the service logs go.
 */
public enum LogTarget {
    /** Over TCP to the API port. */
    tcp
}

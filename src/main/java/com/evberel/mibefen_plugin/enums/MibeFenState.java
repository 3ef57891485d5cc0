package com.evberel.mibefen_plugin.enums;

/**
 * State of the plugin flow, sent as a Serializable intent extra.
 */
public enum MibeFenState {
    OFF,
    PREPARING,
    RUNNING,
    RUNNING_WITH_ISSUES
}

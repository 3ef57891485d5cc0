package com.evberel.mibefen_plugin.enums;

/**
 * How a gate connection ended.
 */
public enum ConnectionStatus {
    DISCONNECTED_WITH_ERROR,
    DISCONNECTED_WITH_PASSAGE,
    FAILED_WITH_ERROR
}

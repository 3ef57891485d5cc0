package com.evberel.mibefen_plugin.enums;

/**
 * Ordered from most to least severe: a level is logged when its ordinal is at most the
 * configured one.
 */
public enum LogLevel {
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    TRACE
}

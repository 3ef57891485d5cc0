package com.evberel.mibefen_plugin.enums;

/**
 * Something that can be written to the log with its own level.
 */
public interface Loggable {
    String getFormattedString();

    LogLevel getLogLevel();
}

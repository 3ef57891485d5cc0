/*
 * Operating system kinds; ANDROID is the only constant declared.
 */
package com.evberel.mibefen_plugin.enums;

public enum OsType {
    ANDROID
}

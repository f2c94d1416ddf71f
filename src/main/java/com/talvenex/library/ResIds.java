/*
 * Holds two fixed integer resource identifiers as compile-time constants.
 */
package com.talvenex.library;

public final class ResIds {
    public final static int firstResId = 2130968576;
    public final static int secondResId = 2130968580;
}

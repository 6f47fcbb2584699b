/*
 * Shrink-mode names; sliding restarts the shrink schedule after each rejection.
 */
package com.mellano.msbase.concurrency.config;

public class Constants {
    public static final String SLIDING_WINDOW_MODE = "sliding";
    public static final String FIXED_WINDOW_MODE = "fixed";
}

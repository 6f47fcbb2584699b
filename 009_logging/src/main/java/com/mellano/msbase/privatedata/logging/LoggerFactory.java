/*
 * Caches one masking Logger per logger name in a static concurrent map, so repeated lookups share
 * a single wrapper.
 */
package com.mellano.msbase.privatedata.logging;

import com.mellano.msbase.privatedata.logging.interfaces.ILogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LoggerFactory {
    private static Map<String, Logger> loggers = new ConcurrentHashMap<>();

    public static ILogger getLogger(String loggerName) {
        // computeIfAbsent creates the wrapper at most once per name, even under concurrent calls.
        return loggers.computeIfAbsent(loggerName, k -> new Logger(org.slf4j.LoggerFactory.getLogger(loggerName)));
    }

    public static ILogger getLogger(Class<?> forClass) {
        // getName gives the binary name, for example Outer$Inner for a nested class.
        return getLogger(forClass.getName());
    }

    private LoggerFactory() {
        // Constructor is private since only static methods are provided
    }
}

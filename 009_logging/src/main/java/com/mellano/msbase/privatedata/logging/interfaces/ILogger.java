/*
 * Declares a logging facade with one formatted-message method per level, an error variant taking a
 * Throwable, and a check for whether each level is enabled.
 */
package com.mellano.msbase.privatedata.logging.interfaces;

public interface ILogger {

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void debug(String format, Object... args);

    void error(String format, Object... args);

    void trace(String format, Object... args);

    void error(String message, Throwable t);

    boolean isErrorEnabled();

    boolean isWarnEnabled();

    boolean isInfoEnabled();

    boolean isTraceEnabled();

    boolean isDebugEnabled();
}

/*
 * Writes one debug line with an operation name, a count and a length, tagged with the first
 * calling method found outside this package.
 */
package com.mellano.msbase.persistence.couchbase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingUtil {

    private static final Logger logger = LoggerFactory.getLogger(LoggingUtil.class);

    public void log(String oper, int count, long length){

        if (logger.isDebugEnabled()) {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            String method = "";
            // Frame 0 is getStackTrace, 1 is log and 2 is its direct caller, so the scan starts
            // one frame further out. If frames 3 to 9 all lie inside the package, the last frame
            // examined is reported.
            for (int i = 3; i < 10; i++) {
                if (stackTraceElements.length > i) {
                    method = stackTraceElements[i].getClassName() + "." + stackTraceElements[i].getMethodName();
                    if (!stackTraceElements[i].getClassName().contains("com.mellano.msbase.persistence.couchbase")) {
                        break;
                    }
                }
            }
            logger.debug("op:{} cnt:{} ln:{} m:{} ", oper, count, length, method);
        }
    }

}

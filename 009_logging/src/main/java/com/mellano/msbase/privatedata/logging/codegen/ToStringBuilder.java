/*
 * Implements the builder contract by trace-logging the requested class and returning null, so
 * callers get no IToString.
 */
package com.mellano.msbase.privatedata.logging.codegen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToStringBuilder implements IToStringBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ToStringBuilder.class);

    @Override
    public IToString build(final Class<?> cls) {
        LOGGER.trace("{}", cls);
        return null;
    }

}

/*
 * Wraps an SLF4J logger so that every argument of a formatted message is turned into a JSON string
 * before it is logged, and masked when protected data is enabled. Each level method first checks
 * its level, then prepareArg sends each argument through writeValueAsString. getClass picks the
 * type that the masker is given.
 */
package com.mellano.msbase.privatedata.logging;

import com.mellano.msbase.privatedata.logging.interfaces.ILogger;
import com.mellano.msbase.privatedata.logging.serializer.ObjectSerializer;
import com.mellano.msnext.protecteddata.api.MaskerBeanHolder;
import com.mellano.msnextextras.privatedata.serializer.MaskingObjectMapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

public class Logger implements ILogger {
    /**
     * Serialization failures are reported here, on a separate logger named after this class, not
     * on the wrapped log.
     */
    private static final org.slf4j.Logger errLog = org.slf4j.LoggerFactory.getLogger(Logger.class);
    private org.slf4j.Logger log;
    private MaskingObjectMapper maskingObjectMapper;
    private MaskerBeanHolder maskerBeanHolder;

    public Logger(org.slf4j.Logger logger) {
        this.log = logger;
        this.maskingObjectMapper = ObjectSerializer.getMaskingObjectMapper();
        this.maskerBeanHolder = MaskerBeanHolder.getInstance();
    }

    @Override
    public void info(String formatString, Object... arg) {
        // The level is checked first, so arguments are serialized only when the message will be
        // written.
        if (isInfoEnabled())
            log.info(formatString, prepareArg(arg));
    }

    @Override
    public void warn(String formatString, Object... arg) {
        if (isWarnEnabled())
            log.warn(formatString, prepareArg(arg));
    }

    @Override
    public void debug(String formatString, Object... arg) {
        if (isDebugEnabled())
            log.debug(formatString, prepareArg(arg));
    }

    @Override
    public void error(String formatString, Object... arg) {
        if (isErrorEnabled())
            log.error(formatString, prepareArg(arg));
    }

    @Override
    public void trace(String formatString, Object... arg) {
        if (isTraceEnabled()) {
            log.trace(formatString, prepareArg(arg));
        }
    }

    /**
     * A single Throwable argument binds to this overload rather than the varargs one, because Java
     * tries overloads without varargs first; the throwable reaches SLF4J as is, so its stack trace
     * is printed.
     */
    @Override
    public void error(String formatString, Throwable throwable) {
        if (isErrorEnabled())
            log.error(formatString, throwable);
    }

    @Override
    public boolean isErrorEnabled() {
        return log.isErrorEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return log.isWarnEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    /**
     * A null array gives an empty array. Null elements stay null rather than being serialized, and
     * an element whose conversion throws is also left null.
     */
    private Object[] prepareArg(Object... arg) {
        Object[] maskedObjects;
        if (arg != null) {
            maskedObjects = new Object[arg.length];
            for (int i = 0; i < arg.length; i++) {
                if (arg[i] != null) {
                    try {
                        maskedObjects[i] = writeValueAsString(arg[i]);
                    } catch (Exception e) {
                        errLog.error("Error prepareArg", e);
                    }
                }
            }
        } else {
            maskedObjects = new Object[0];
        }

        return maskedObjects;


    }


    /**
     * Serializes with the masking mapper, then applies the masker for the resolved class when
     * protected data is on. Any failure is logged and yields "".
     */
    public String writeValueAsString(Object obj) {
        try {
            if (this.maskerBeanHolder.isProtectedDataEnabled()) {
                Class<?> clazz = getClass(obj);
                // The class is null only for a non-empty collection or array whose elements are
                // all null; then "" is returned without serializing.
                if (clazz != null)
                    return maskerBeanHolder.getMasker().mask(maskingObjectMapper.writeValueAsString(obj), clazz);
                else
                    return "";
            } else {
                return maskingObjectMapper.writeValueAsString(obj);
            }
        } catch (Exception e) {
            errLog.error("Error writeValueAsString", e);

        }
        return "";
    }

    /**
     * For collections and object arrays, the first non-null element decides the class. For
     * example, a list holding null and "a" gives String.class.
     */
    public Class<?> getClass(Object obj) {
        if (obj instanceof Collection) {
            Collection<?> col = ((Collection) obj);
            if (!col.isEmpty()) {
                return col.stream().filter(Objects::nonNull).findFirst().map(Object::getClass).orElse(null);
            }

        } else if (obj instanceof Object[]) {
            Object[] objects = ((Object[]) obj);
            if (objects.length > 0) {
                return Arrays.stream(objects).filter(Objects::nonNull).findFirst().map(Object::getClass).orElse(null);
            }
        }
        // Empty collections and arrays, primitive arrays and all other objects fall through to
        // their own runtime class; a null obj throws here.
        return obj.getClass();
    }


}

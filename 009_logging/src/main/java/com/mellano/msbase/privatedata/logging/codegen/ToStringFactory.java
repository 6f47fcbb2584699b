package com.mellano.msbase.privatedata.logging.codegen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This factory is responsible for returning implementations of {@link IToString} for use by classes which have
 * been generated.
 */
public class ToStringFactory {

    /**
     * An instance of the class. This is a Singleton.
     */
    public static final ToStringFactory INSTANCE = new ToStringFactory();

    /**
     * Map of Class type to toString methods
     */
    private final Map<String, IToString> map = new ConcurrentHashMap<>();

    /**
     * Return an instance of IToString for the provided Class type
     * @param cls The Class type
     * @return an instance of IToString for the provided Class type
     */
    public IToString get(final Class<?> cls) {
        IToString ret = null;
        // A null class or a rejected class gives null without touching the map.
        if (ClassValidator.isClassValidForToString(cls)) {
            // The lookup takes no lock. Two threads that miss the same class can both reach create
            // one after the other; create looks the class up again under its lock, so the builder
            // runs once.
            ret = map.get(getKey(cls));
            if (ret == null) {
                ret = create(cls);
            }
        }
        return ret;
    }

    /**
     * Create the instance of IToString for the Class cls.
     * This is synchronized to ensure that only one thread can create a new instance at
     * a time.
     * @param cls The Class type for the method
     * @return the instance of IToString for the provided Class
     */
    private synchronized IToString create(final Class<?> cls) {
        IToString ret = map.get(getKey(cls));
        if (ret == null) {
            ret = createBuilder().build(cls);
            // build must not return null, because ConcurrentHashMap.put throws NullPointerException on
            // a null value.
            map.put(getKey(cls), ret);
        }
        return ret;
    }

    /**
     * Create the IToStringBuilder.
     * @return The IToStringBuilder
     */
    private IToStringBuilder createBuilder() {
        return new ToStringGenerator();
    }

    /**
     * Get a String for managing uniqueness within the map of instances. The Class
     * type's canonical name is used.
     * @param cls The Class type
     * @return the key String for the class
     */
    private String getKey(final Class<?> cls) {
        // Classes with the same canonical name from different class loaders share one entry.
        return cls.getCanonicalName();
    }

}

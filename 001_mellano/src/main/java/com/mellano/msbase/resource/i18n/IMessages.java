package com.mellano.msbase.resource.i18n;

/**
 * Implement this interface to supply a Client API to get messages.
 */
public interface IMessages {

    /**
     * Return the text of the message corresponding to the given key.
     *
     * @param key the code to lookup up, such as 'atm.error'. Users of
     *            this class are encouraged to base the code on the bounded
     *            context + aggregate root, to avoid collisions.
     * @param args Array of arguments that will be filled in for params within
     *             the message (params look like {0}, {1,date}, {2,time} within
     *             a message), or null if none.
     *
     * @return The text of the message corresponding to the given key.
     */
    String getMessage(String key, String... args);
}

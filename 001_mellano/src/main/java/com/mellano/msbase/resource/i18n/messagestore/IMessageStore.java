package com.mellano.msbase.resource.i18n.messagestore;

import java.io.IOException;
import java.util.Locale;

/**
 * Encapsulating and abstracting the concrete Cache implementation
 */
public interface IMessageStore {

    /**
     * Returns message values by their code and locale.
     *
     * @param messageCode The code of the required message
     * @param locale The locale of the required message
     * @return The value of the requested message if such a message exists in the store,
     * or null if the message is not found
     */
    String getMessage(String messageCode, Locale locale);

    /**
     * Stores the provided message and populates the internal cache
     *
     * @param messageCode The code of the required message
     * @param locale The locale of the required message
     * @param message The value of the message to store
     */
    void putMessage(String messageCode, Locale locale, String message);

    /**
     * Clears the messages cache
     */
    void clearMessages();

    /**
     * Initializes the Store's Managed Locales
     */
    void initializeLocales();

    /**
     * Re-pulls messages from remote source to populate the message store
     */
    void refresh();

    /**
     * Adds a managed locale to the managed locales
     *
     * @param locale The locale to add to managed locales
     * @return True if the locale did not previously exist in the set of maintained locales
     */
    boolean addLocale(Locale locale);

    /**
     * Returns the size of the cache
     *
     * @return int value representing the size of the cache
     */
    int size();

    /**
     * Prints all the cache contents to the logger
     *
     * @throws IOException IOException upon io errors
     */
    void printAll() throws IOException;
}

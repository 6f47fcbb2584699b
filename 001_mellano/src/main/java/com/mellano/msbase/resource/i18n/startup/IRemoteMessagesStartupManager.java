package com.mellano.msbase.resource.i18n.startup;

import org.springframework.boot.context.event.ApplicationReadyEvent;

/**
 * The Spring Boot Startup Event Listener Functional Interface.
 * This should bind Logic to handle Spring Boot "Ready" startup event
 */
@SuppressWarnings("PMD.AtLeastOneConstructor")
public interface IRemoteMessagesStartupManager {

    /**
     * Startup.
     * event: can be null
     *
     * @param event the event
     */
    void startUp(ApplicationReadyEvent event);

    /**
     * Resets the messages.
     */
    void resetMessages();
}

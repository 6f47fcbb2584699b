package com.mellano.msbase.resource.i18n.messagestore;

/**
 * MessageStore Periodic Refresh Functional Class
 */
public interface IMessageStoreRefreshScheduler {
    /**
     * The periodic job for refreshing the contained Messages Store
     */
    void refreshStore();

    /**
     * Gets Initial Delay
     *
     * @return String representing initial delay before scheduling messageStore refresh
     */
    String getInitialDelay();

    /**
     * Gets ttl
     *
     * @return String representing scheduled refresh rate
     */
    String getTtl();
}

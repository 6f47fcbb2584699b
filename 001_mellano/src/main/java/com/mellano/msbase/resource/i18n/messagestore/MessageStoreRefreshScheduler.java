package com.mellano.msbase.resource.i18n.messagestore;

import com.mellano.msbase.resource.i18n.config.properties.MessageStoreConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * MessageStore Periodic Refresh Functional Class
 */
public class MessageStoreRefreshScheduler implements IMessageStoreRefreshScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageStoreRefreshScheduler.class);

    private final IMessageStore messageStore;
    private final MessageStoreConfig messageStoreConfig;


    /**
     * Instantiates a new Message store refresh scheduler.
     *
     * @param messageStore       the message store
     * @param messageStoreConfig the message store config
     */
    public MessageStoreRefreshScheduler(
            IMessageStore messageStore,
            MessageStoreConfig messageStoreConfig) {

        this.messageStore = messageStore;
        this.messageStoreConfig = messageStoreConfig;

        // getTtl reads messageStoreConfig, so this log must stay after the field assignments
        // above.
        LOGGER.debug("Periodic refresh of message store is scheduled for every {} ms.", getTtl());

    }

    /**
     * The periodic job for refreshing the contained Messages Store
     */
    @Override
    @Scheduled(initialDelayString = "#{messageStoreConfig.getInitialDelay()}",
            fixedRateString = "#{messageStoreConfig.getTtl()}")
    public void refreshStore() {
        // Runs on a fixed rate set by the TTL in milliseconds, after the initial delay. Both come
        // from the bean named messageStoreConfig via SpEL. Each run starts on schedule however
        // long the previous refresh took.
        messageStore.refresh();
    }

    /**
     * Gets Initial Delay
     *
     * @return String representing initial delay before scheduling messageStore refresh
     */
    @Override
    public String getInitialDelay() {
        return messageStoreConfig.getInitialDelay();
    }

    /**
     * Gets ttl
     *
     * @return String representing scheduled refresh rate
     */
    @Override
    public String getTtl() {
        return messageStoreConfig.getTtl();
    }
}

/*
 * Runs message synchronisation and the first store refresh once the Spring Boot application is
 * ready. On the ready event it first filters by application context id. If the sync-status service
 * reports that a sync is needed, it loads local messages and pushes them through the sync service,
 * and it then refreshes the message store so it pulls from the remote source. resetMessages
 * repeats the load and push without asking for sync status, resets the store's locales to its
 * initial set and refreshes again.
 */
package com.mellano.msbase.resource.i18n.startup;

import com.mellano.msbase.resource.i18n.gateways.interfaces.IGetSyncStatusService;
import com.mellano.msbase.resource.i18n.gateways.interfaces.ISyncMessagesService;
import com.mellano.msbase.resource.i18n.message.IMessage;
import com.mellano.msbase.resource.i18n.messageloader.IMessageLoader;
import com.mellano.msbase.resource.i18n.messagestore.IMessageStore;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.util.CollectionUtils;

/**
 * The Spring Boot Startup Event Listener.
 *
 * Enables upon application Startup to get sync status
 * and sync messages if required
 */
public class RemoteMessagesStartupManager implements IRemoteMessagesStartupManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteMessagesStartupManager.class);

    private final IGetSyncStatusService getSyncStatusService;
    private final IMessageLoader localMessagesLoader;
    private final ISyncMessagesService syncMessageService;
    private final IMessageStore messageStore;

    public RemoteMessagesStartupManager(IGetSyncStatusService getSyncStatusService,
                                        IMessageLoader localMessagesLoader,
                                        ISyncMessagesService syncMessageService,
                                        IMessageStore messageStore) {
        this.getSyncStatusService = getSyncStatusService;
        this.localMessagesLoader = localMessagesLoader;
        this.syncMessageService = syncMessageService;
        this.messageStore = messageStore;
    }

    @Override
    @EventListener(ApplicationReadyEvent.class)
    public void startUp(ApplicationReadyEvent event) {
        LOGGER.info("MSB i18n Module Starting Up start");

        // When this check fails neither sync nor refresh runs, and the store is left as it was by
        // this event.
        if (isStartupRequired(event)) {
            LOGGER.info("MSB i18n Module Starting after sync required checks");
            if (getSyncStatusService.isSyncRequired()) {
                LOGGER.info("MSB i18n Module Starting after sync required checks");
                loadAndSyncMessages();
            }

            // Runs after any sync so the store reads the remote source after the push, and runs
            // even when no sync was required.
            messageStore.refresh();
        }
    }

    private boolean isStartupRequired(ApplicationReadyEvent event) {
        // checking the upstream applications context in case it's msb-i18n-ms context
        // if not initializing this context, just return

        boolean result = true;
        // A null event or an event without a context counts as required, so a direct call with
        // null still syncs and refreshes.
        if (event != null) {
            ConfigurableApplicationContext appCtx = event.getApplicationContext();
            if (appCtx != null) {
                result = checkCorrectParentContext(appCtx);
                LOGGER.info("Context id: {}, displayName: {} parent:{} result:{}",
                        appCtx.getId(), appCtx.getDisplayName(), appCtx.getParent(), result);
            }
        } else {
            LOGGER.info("event is null");
        }
        LOGGER.info("isStartupRequired: {}", result);

        return result;
    }

    // Accepts context ids ending with "-ms" or not ending with a digit
    private boolean checkCorrectParentContext(ConfigurableApplicationContext appCtx) {
        String ctxId = appCtx.getId();
        // Examples: orders-ms passes, orders passes because s is not a digit, and orders-2 is
        // rejected.
        return ctxId.endsWith("-ms") || !Character.isDigit(ctxId.charAt(ctxId.length() - 1));
    }

    private void loadAndSyncMessages() {
        List<IMessage> localMessages = localMessagesLoader.load();
        // A null or empty local list skips the sync call entirely.
        if (!CollectionUtils.isEmpty(localMessages)) {
            LOGGER.info("Syncing Messages For Remote Message Source");
            syncMessageService.syncMessages(localMessages);
        }
    }

    @Override
    public void resetMessages() {
        // Syncs unconditionally, unlike startUp, which first asks the sync-status service.
        loadAndSyncMessages();
        // Resetting locales before refresh means locales added through addLocale are not fetched
        // by this refresh.
        messageStore.initializeLocales();
        messageStore.refresh();
    }
}

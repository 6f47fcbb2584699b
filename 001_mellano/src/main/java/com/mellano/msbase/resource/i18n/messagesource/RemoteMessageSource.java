package com.mellano.msbase.resource.i18n.messagesource;

import com.mellano.msbase.resource.i18n.messagestore.IMessageStore;

import java.text.MessageFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.support.AbstractMessageSource;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * An implementation of {@link MessageSource} that resolves
 * localized message titles from a remote repository.<br>
 *
 * If no message is found for provided Message Code and Locale
 * the message resolution is passed to the bound parent {@link MessageSource}
 */
public class RemoteMessageSource extends AbstractMessageSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteMessageSource.class);

    private final IMessageStore messageStore;

    /**
     * Instantiates a new RemoteMessageSource.
     * <br/>A Non-null Parent MessageSource has to be provided
     * @param messageStore The {@link IMessageStore} implementation to be used by this implementation
     * @param fallbackMessageSource The parent MessageSource as a fallback mechanism for messages not found in the
     * message store
     */
    public RemoteMessageSource(IMessageStore messageStore, MessageSource fallbackMessageSource) {
        this.messageStore = messageStore;
        setParentMessageSource(fallbackMessageSource);
    }

    @Override
    protected MessageFormat resolveCode(@NonNull String messageCode, @NonNull Locale locale) {
        // A null return makes AbstractMessageSource fall back to the parent source set in the
        // constructor, so a store miss is not an error here.
        MessageFormat resolvedCode = remoteResolveCode(messageCode, locale);

        if (resolvedCode == null) {
            LOGGER.debug("Message was not found remotely, will search parent message source");
        }

        return resolvedCode;
    }


    @Nullable
    private MessageFormat remoteResolveCode(String messageCode, Locale locale) {
        MessageFormat remoteMessageFormat = null;
        boolean isMessageFound = false;

        String message = messageStore.getMessage(messageCode, locale);
        if (message != null) {
            // createMessageFormat builds the format for the given locale, so numbers and dates in
            // message arguments are formatted for that locale.
            remoteMessageFormat = createMessageFormat(message, locale);
            isMessageFound = true;
        }

        logIfMessageFoundForLocale(messageCode, locale, isMessageFound);

        return remoteMessageFormat;
    }

    private void logIfMessageFoundForLocale(final String messageCode, final Locale locale, final boolean found) {
        // The debug check avoids building the argument array and the found text when debug logging
        // is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Message {} in store for code '{}' and Locale '{}'",
                    found ? "found": "not found", messageCode, locale);
        }
    }
}

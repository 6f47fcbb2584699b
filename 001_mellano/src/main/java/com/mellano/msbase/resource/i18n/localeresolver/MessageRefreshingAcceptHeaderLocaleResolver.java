package com.mellano.msbase.resource.i18n.localeresolver;

import com.mellano.msbase.resource.i18n.messagestore.IMessageStore;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;

/**
 * A {@link org.springframework.web.servlet.LocaleResolver} implementation that fetches locale from {@code Accept-Language} header of an HTTP request.
 * <p>
 * New message entries are loaded to the message store for all additional locales.
 */
public class MessageRefreshingAcceptHeaderLocaleResolver extends AcceptHeaderLocaleResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageRefreshingAcceptHeaderLocaleResolver.class);

    private final IMessageStore messageStore;

    public MessageRefreshingAcceptHeaderLocaleResolver(final IMessageStore messageStore) {
        super();
        this.messageStore = messageStore;
    }

    @Override
    @NonNull
    public Locale resolveLocale(@NonNull final HttpServletRequest httpServletRequest) {
        final var resolvedLocale = super.resolveLocale(httpServletRequest);
        // The store is refreshed only when addLocale reports the locale as newly added, so
        // requests with already known locales skip the reload.
        final var isNewlyAddedLocale = messageStore.addLocale(resolvedLocale);

        if (isNewlyAddedLocale) {
            LOGGER.debug("New Locale: {} detected, refreshing message store", resolvedLocale);
            // The refresh runs inside request handling, so its cost falls on the request that
            // brought the new locale.
            messageStore.refresh();
        }
        return resolvedLocale;
    }
}

/*
 * Keeps localized message strings in a Spring Cache keyed by message code and locale, and rebuilds
 * that cache from a remote service on refresh. The set of locales to fetch starts as the
 * constructor's initial set, can grow through addLocale and is reset by initializeLocales. On
 * refresh the store asks the service for messages in those locales, passes the requested and
 * received locales to the validator, then clears the cache and stores each message through
 * putMessage. getMessage and putMessage both build their key through getKey, so lookups match
 * stored entries. size and printAll read the cache's native map, so they need a
 * ConcurrentMapCache.
 */
package com.mellano.msbase.resource.i18n.messagestore;

import com.mellano.msbase.resource.i18n.gateways.interfaces.IGetMessagesService;
import com.mellano.msbase.resource.i18n.message.IMessage;
import com.mellano.msbase.resource.i18n.utils.Utils;
import com.mellano.msbase.resource.i18n.validation.LocaleValidator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.util.CollectionUtils;

/**
 * Encapsulating and abstracting the concrete cache implementation
 * Upon refresh:
 *      Validates that all locales contain messages
 *      Clears the messages cache
 *      Populates the message store from the remote data source
 */
public class RefreshableCacheMessageStore implements IMessageStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(RefreshableCacheMessageStore.class);

    /**
     * Key pattern: the message code, a dot, then the locale's language tag; MessageFormat inserts
     * both string arguments unchanged.
     */
    private static final String CACHE_KEY_FORMAT = "{0}.{1}";

    private final Cache messagesCache;
    private final IGetMessagesService getMessagesService;
    /**
     * Unmodifiable view of the constructor argument, used as the baseline that initializeLocales
     * restores.
     */
    private final Set<Locale> initialFetchLocales;
    /**
     * Working set of locales sent to the service on each refresh; it is a synchronized set and
     * changes through addLocale and initializeLocales.
     */
    private final Set<Locale> locales;
    private final ObjectWriter objectWriter;
    private final LocaleValidator localeValidator;

    /**
     * Instantiates a new Refreshable cache message store.
     *
     * @param initialFetchLocales          the initial fetch locales: {@link Locale} values to be fetched on startup
     * @param getMessagesService           the get messages service implementation:
     *                                     an {@link IGetMessagesService} implementation for
     *                                     retrieving remote messages
     * @param messagesCacheImplementation  the messages cache
     * @param localeValidator              the locale validator
     */
    public RefreshableCacheMessageStore(Set<Locale> initialFetchLocales,
                                        IGetMessagesService getMessagesService,
                                        Cache messagesCacheImplementation,
                                        LocaleValidator localeValidator) {

        this.messagesCache = messagesCacheImplementation;
        this.initialFetchLocales = Collections.unmodifiableSet(initialFetchLocales);
        this.locales = Collections.synchronizedSet(new HashSet<>());
        this.getMessagesService = getMessagesService;
        this.localeValidator = localeValidator;
        this.objectWriter = new ObjectMapper().writerWithDefaultPrettyPrinter();

        // Called here so the working locale set equals the initial set before any refresh runs.
        this.initializeLocales();
    }

    @Override
    public void initializeLocales() {
        // Clearing first drops every locale added through addLocale, so afterwards the working set
        // holds exactly the initial locales.
        locales.clear();
        locales.addAll(initialFetchLocales);
    }

    @Override
    public void refresh() {

        LOGGER.debug("Refreshing Messages Store For Locales: {}", locales);

        List<IMessage> messages = getMessagesService.getMessages(locales);

        // A null or empty reply leaves the cache untouched, so previously loaded messages keep
        // being served instead of being wiped.
        if (!CollectionUtils.isEmpty(messages)) {

            // Validation runs before clearMessages, so it compares requested and received locales
            // while the old messages are still cached.
            localeValidator.validateMissingMessages(locales, getReceivedLocales(messages));

            LOGGER.info("Repopulating Message Store with remote messages");

            // Between this clear and the end of the loop, getMessage returns null for codes not
            // yet put back; RemoteMessageSource then reports not found and resolution passes to
            // its parent.
            clearMessages();

            messages.forEach(message -> putMessage(message.getMessageKey(),
                                            message.getLocale(),
                                            message.getMessageValue()));

        } else {
            LOGGER.warn("No Remote Messages Retrieved.");
        }
    }


    private Set<Locale> getReceivedLocales(List<IMessage> messages) {
        // Collects the distinct locales present in the reply; three messages in en, en and fr give
        // {en, fr}.
        return messages.stream().map(IMessage::getLocale).collect(Collectors.toSet());
    }

    @Override
    public boolean addLocale(Locale locale) {
        // Returns false when the locale is already present; a newly added locale is only fetched
        // at the next refresh.
        return locales.add(locale);
    }


    @Override
    public String getMessage(String messageCode, Locale locale) {
        Object key = getKey(messageCode, locale);
        // Returns null when the key is absent; Spring's typed Cache.get throws
        // IllegalStateException for a non-String value, and putMessage only stores Strings.
        return messagesCache.get(key, String.class);
    }

    @Override
    public void putMessage(String messageCode, Locale locale, String message) {
        Object key = getKey(messageCode, locale);
        messagesCache.put(key, message);
    }

    @Override
    public void clearMessages() {
        messagesCache.clear();
    }


    private Object getKey(String messageCode, Locale locale) {
        // For code greeting and a locale for which Utils.toLanguageTag returns fr, the key is
        // greeting.fr.
        return MessageFormat.format(CACHE_KEY_FORMAT, messageCode, Utils.toLanguageTag(locale));
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        // Counts native map entries, one per message code and locale pair.
        return getCache().size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void printAll() throws IOException {

        // The guard skips serializing the whole cache to JSON when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            Map<Object, Object> nativeCache = getCache();

            String cacheAsString = objectWriter.writeValueAsString(nativeCache);
            LOGGER.debug("{}Messages Cache (Size={}):{}{}",
                                            System.lineSeparator(),
                                            nativeCache.size(),
                                            System.lineSeparator(),
                                            cacheAsString);
        }
    }

    /**
     * Returns the native cache map behind the Spring Cache implementation
     *
     * @return Underlying Map Implementation of Spring Cache
     */
    @SuppressWarnings("unchecked")
    private ConcurrentMap<Object, Object> getCache() {
        // The cast throws ClassCastException for any Cache that is not a ConcurrentMapCache, so
        // the constructor's cache argument must be one for size and printAll to work.
        return ((ConcurrentMapCache) messagesCache).getNativeCache();
    }

}

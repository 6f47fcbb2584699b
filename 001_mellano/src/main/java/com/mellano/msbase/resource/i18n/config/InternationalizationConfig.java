/*
 * Assembles the internationalization runtime when the i18n property is exactly "true". It builds a
 * cache-backed message store fed by the get-messages gateway and a primary MessageSource built on
 * that store plus a second MessageSource. It also builds a locale resolver holding the store, and
 * a startup manager combining the sync status gateway, the local message loader, the sync gateway
 * and the store. Unless the no-schedule-refresh profile is active, it adds a refresh scheduler as
 * well. The message source, resolver, scheduler and startup manager all receive the same singleton
 * store. @EnableScheduling turns on Spring's handling of scheduled methods.
 */
package com.mellano.msbase.resource.i18n.config;

import com.mellano.msbase.resource.i18n.IMessages;
import com.mellano.msbase.resource.i18n.Messages;
import com.mellano.msbase.resource.i18n.config.properties.LocalesConfig;
import com.mellano.msbase.resource.i18n.config.properties.MessageStoreConfig;
import com.mellano.msbase.resource.i18n.gateways.interfaces.IGetMessagesService;
import com.mellano.msbase.resource.i18n.gateways.interfaces.IGetSyncStatusService;
import com.mellano.msbase.resource.i18n.gateways.interfaces.ISyncMessagesService;
import com.mellano.msbase.resource.i18n.localeresolver.MessageRefreshingAcceptHeaderLocaleResolver;
import com.mellano.msbase.resource.i18n.message.IMessage;
import com.mellano.msbase.resource.i18n.message.LocalizedMessage;
import com.mellano.msbase.resource.i18n.messageloader.IMessageLoader;
import com.mellano.msbase.resource.i18n.messagesource.RemoteMessageSource;
import com.mellano.msbase.resource.i18n.messagestore.IMessageStore;
import com.mellano.msbase.resource.i18n.messagestore.IMessageStoreRefreshScheduler;
import com.mellano.msbase.resource.i18n.messagestore.MessageStoreRefreshScheduler;
import com.mellano.msbase.resource.i18n.messagestore.RefreshableCacheMessageStore;
import com.mellano.msbase.resource.i18n.startup.IRemoteMessagesStartupManager;
import com.mellano.msbase.resource.i18n.startup.RemoteMessagesStartupManager;
import com.mellano.msbase.resource.i18n.validation.LocaleValidator;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cache.Cache;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.servlet.LocaleResolver;

@Configuration
@EnableScheduling
@Import({LocalesConfig.class, MessageStoreConfig.class, MessageLoaderConfig.class, GatewayConfig.class})
@ConditionalOnProperty(value = "com.mellano.msbase.resource.i18n.enabled", havingValue = "true")
public class InternationalizationConfig {

    private final static Logger LOGGER = LoggerFactory.getLogger(InternationalizationConfig.class);

    @Bean
    public IRemoteMessagesStartupManager remoteMessagesStartupManager(final IGetSyncStatusService getSyncStatusGateway,
                                                                      final IMessageLoader messageSourceLoader,
                                                                      final ISyncMessagesService syncMessagesGateway,
                                                                      final IMessageStore messageStore){
        return new RemoteMessagesStartupManager(getSyncStatusGateway, messageSourceLoader, syncMessagesGateway, messageStore);
    }

    @Bean
    @Primary
    public MessageSource remoteMessageSource(final IMessageStore messageStore, final MessageSource messageSource){
        return new RemoteMessageSource(messageStore, messageSource);
    }

    @Bean
    public IMessageStore messageStore(final MessageStoreConfig messageStoreConfig,
                                      final LocalesConfig localesConfig,
                                      final IGetMessagesService getMessages,
                                      final LocaleValidator localeValidator){
        // Passing false as allowNullValues makes the ConcurrentMapCache reject null values instead
        // of storing them.
        final Cache messagesCache = new ConcurrentMapCache("messages-cache", false);
        final Set<Locale> initialFetchLocales = messageStoreConfig.getInitialFetchLocales();
        // The set returned by getInitialFetchLocales is changed in place, so it must be mutable or
        // add will throw.
        addDefaultLocaleToInitialFetchLocales( localesConfig, initialFetchLocales);
        return new RefreshableCacheMessageStore(initialFetchLocales, getMessages, messagesCache, localeValidator);
    }

    private void addDefaultLocaleToInitialFetchLocales( final LocalesConfig localesConfig, final Set<Locale> initialFetchLocales) {
        final Locale defaultLocale = localesConfig.getDefaultLocale();
        // Set.add returns false when the locale is already present, so it is neither stored twice
        // nor logged. For example, initial locales {en, de} with default de stay {en, de} and
        // nothing is logged. With default fr the set becomes {en, de, fr} and a debug line is
        // written.
        final boolean isAdded = initialFetchLocales.add(defaultLocale);
        if (isAdded) {
            LOGGER.debug("Added Default Locale '{}' to initial fetch locales; Initial Fetch Locales: {}", defaultLocale, initialFetchLocales);
        }
    }

    // Prototype scope means every lookup, including each request made through an
    // ObjectProvider<IMessage>, gets a new LocalizedMessage set to the default locale.
    @Bean
    @Scope("prototype")
    public IMessage message(final LocalesConfig localesConfig) {
        return new LocalizedMessage(localesConfig.getDefaultLocale());
    }

    @Bean
    @ConditionalOnMissingBean(name = "getMessages", type = "com.mellano.msbase.resource.i18n.IMessages")
    public IMessages messageClient() {
        return new Messages();
    }

    @Bean
    @SuppressWarnings("deprecation")
    public LocaleResolver localeResolver(final IMessageStore messageStore, final LocalesConfig localesConfig){
        // As a side effect of creating this bean, the configured default becomes both the JVM-wide
        // default locale and the framework's fallback locale. This affects every thread and code
        // that runs outside request handling.
        final Locale defaultLocale = localesConfig.getDefaultLocale();
        Locale.setDefault(defaultLocale);
        LocaleContextHolder.setDefaultLocale(defaultLocale);
        final MessageRefreshingAcceptHeaderLocaleResolver localeResolver = new MessageRefreshingAcceptHeaderLocaleResolver(messageStore);
        localeResolver.setDefaultLocale(defaultLocale);
        // List.copyOf makes an unmodifiable copy. It throws NullPointerException if
        // getSupportedLocales returns null or contains a null element.
        localeResolver.setSupportedLocales(List.copyOf(localesConfig.getSupportedLocales()));
        return localeResolver;
    }

    // This bean is not created while the no-schedule-refresh profile is active.
    @Bean
    @Profile( "!no-schedule-refresh")
    public IMessageStoreRefreshScheduler messageStoreRefreshScheduler(final IMessageStore messageStore, final MessageStoreConfig messageStoreConfig){
        return new MessageStoreRefreshScheduler(messageStore, messageStoreConfig);
    }

}

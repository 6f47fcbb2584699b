/*
 * Provides the IMessageLoader bean and the LocaleValidator that the message store also receives.
 * When the resource bundle condition holds, the loader is a ResourceBundleMessageLoader configured
 * from Spring Boot's standard MessageSourceProperties. Otherwise a fallback loader that returns an
 * empty list is registered. Extending MessageSourceAutoConfiguration also brings that class's own
 * bean methods into this configuration.
 */
package com.mellano.msbase.resource.i18n.config;

import com.mellano.msbase.resource.i18n.config.properties.LocalesConfig;
import com.mellano.msbase.resource.i18n.message.IMessage;
import com.mellano.msbase.resource.i18n.messageloader.IMessageLoader;
import com.mellano.msbase.resource.i18n.messageloader.ResourceBundleMessageLoader;
import com.mellano.msbase.resource.i18n.validation.LocaleValidator;

import java.util.Collections;
import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.context.MessageSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.context.MessageSourceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.util.StringUtils;

@Configuration
@ConditionalOnProperty(value = "com.mellano.msbase.resource.i18n.enabled", havingValue = "true")
@Import(LocalesConfig.class)
public class MessageLoaderConfig extends MessageSourceAutoConfiguration{

    /**
     * MessageLoaderCondition reuses Spring Boot's ResourceBundleCondition. That condition matches
     * when bundle files exist for the configured basename.
     */
    @Bean
    @Conditional(MessageLoaderCondition.class)
    public IMessageLoader messageSourceLoader(final MessageSourceProperties properties,
                                              final ObjectProvider<IMessage> messagesProvider,
                                              final LocalesConfig localesConfig,
                                              final LocaleValidator localeValidator){
        final ResourceBundleMessageLoader messageLoader = new ResourceBundleMessageLoader(messagesProvider,
                localesConfig.getLocalesToLoad(), localeValidator);
        applyResourceBundleProperties(properties, messageLoader);
        return messageLoader;
    }


    private void applyResourceBundleProperties(final MessageSourceProperties properties, final ResourceBundleMessageLoader messageLoader) {
        // A value such as "messages, errors" has all whitespace removed and is then split on
        // commas into {messages, errors}.
        if (StringUtils.hasText(properties.getBasename())) {
            messageLoader.setBasenames(StringUtils.commaDelimitedListToStringArray(StringUtils.trimAllWhitespace(properties.getBasename())));
        }
        // Encoding and cache duration are applied only when set, so the loader keeps its own
        // defaults otherwise. The remaining flags are copied as they are.
        Optional.ofNullable(properties.getEncoding()).ifPresent(encoding -> messageLoader.setDefaultEncoding(encoding.name()));
        Optional.ofNullable(properties.getCacheDuration()).ifPresent(cacheDuration -> messageLoader.setCacheMillis(cacheDuration.toMillis()));
        messageLoader.setFallbackToSystemLocale(properties.isFallbackToSystemLocale());
        messageLoader.setAlwaysUseMessageFormat(properties.isAlwaysUseMessageFormat());
        messageLoader.setUseCodeAsDefaultMessage(properties.isUseCodeAsDefaultMessage());
    }

    @Bean
    public LocaleValidator localeValidator(){
        return new LocaleValidator();
    }

    @Bean
    @ConditionalOnMissingBean
    public IMessageLoader noOpMessageLoader(){
        return Collections::emptyList;
    }

    private static class MessageLoaderCondition extends ResourceBundleCondition {}

}

package com.mellano.msbase.resource.i18n;

import javax.inject.Inject;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Default message client: resolves the key through the injected MessageSource (the primary,
 * remote one when i18n is enabled) in the locale of the current request or thread.
 */
public class Messages implements IMessages {

    @Inject
    private MessageSource messageSource;

    @Override
    public String getMessage(final String key, final String... args) {
        return messageSource.getMessage(key, args, LocaleContextHolder.getLocale());
    }
}

package com.mellano.msbase.resource.i18n.message;

import java.util.Locale;

/**
 * A representation of message.
 * <p>
 * A message is composed of a key, value and may hold an optional locale.
 * <p>
 * A message may be compared with other messages supporting sort of messages according to their locales.
 */
public interface IMessage extends Comparable<IMessage> {

    String getMessageKey();

    String getMessageValue();

    Locale getLocale();

    void setMessageKey(String messageKey);

    void setMessageValue(String messageValue);

    void setLocale(Locale locale);

    /**
     * Takes a language tag string, unlike setLocale, so callers holding only a tag need not build
     * a Locale.
     */
    void setLocaleForLanguageTag(String locale);
}

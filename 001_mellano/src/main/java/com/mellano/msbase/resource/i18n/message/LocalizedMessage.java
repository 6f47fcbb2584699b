package com.mellano.msbase.resource.i18n.message;

import com.mellano.msbase.resource.i18n.utils.Utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;

/**
 * Default {@link IMessage} implementation
 * <p>
 * A message is composed of a key, value and may hold an optional locale.
 * <p>
 * A message may be compared with other messages supporting sort of messages according to their locales.
 * The logic of the comparison is explained at {@link LocalizedMessage#compareTo(IMessage)}.
 *
 * @see LocalizedMessage#compareTo(IMessage)
 */
public class LocalizedMessage implements IMessage {

    /**
     * Fixed per instance; compareTo puts messages in this locale ahead of all others.
     */
    private final Locale defaultLocale;

    private String messageKey;
    private String messageValue;
    private Locale locale;

    public LocalizedMessage(final Locale defaultLocale) {
        this.defaultLocale = defaultLocale;
    }

    @Override
    public String getMessageKey() {
        return messageKey;
    }

    @Override
    public void setMessageKey(final String messageKey) {
        this.messageKey = messageKey;
    }

    @Override
    public String getMessageValue() {
        return messageValue;
    }

    @Override
    public void setMessageValue(final String messageValue) {
        this.messageValue = messageValue;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void setLocale(final Locale locale) {
        this.locale = locale;
    }

    @Override
    public void setLocaleForLanguageTag(final String languageTag) {
        // A null tag throws NullPointerException; ill-formed parts of a tag are dropped rather
        // than rejected.
        locale = Locale.forLanguageTag(languageTag);
    }

    /**
     * Default comparison between messages.
     *
     * @param otherMessage the object to be compared.
     *
     * @return comparison according to the following logic:
     *
     * If both messages have the same locale than the one with the lower messageKey is first.
     * <p>
     * If one of the messages is default than the default is first.
     * <p>
     * Otherwise, the message with the lower locale's language tag is first.
     *
     * @see LocalizedMessage#defaultLocale
     * @see Utils#toLanguageTag(Locale)
     */
    @Override
    public int compareTo(final IMessage otherMessage) {

        final var otherMessageLocale = otherMessage.getLocale();

        // This locale, the other locale and both keys must be non-null, or this throws
        // NullPointerException. Example with en-US as default: (fr, "b") sorts after (en-US, "z").
        if (locale.equals(otherMessageLocale)) {
            // Same locale: ordered by key alone; the value takes no part in ordering.
            return messageKey.compareTo(otherMessage.getMessageKey());
        }

        if (locale.equals(defaultLocale)) {
            return -1;
        }

        if (otherMessageLocale.equals(defaultLocale)) {
            return +1;
        }

        return Utils.toLanguageTag(locale).compareTo(Utils.toLanguageTag(otherMessageLocale));
    }

    @Override
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }

        // Exact class match, so another IMessage implementation with equal fields is never equal;
        // defaultLocale takes no part.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final LocalizedMessage otherMessage = (LocalizedMessage) o;
        return Objects.equals(messageKey, otherMessage.messageKey) &&
                Objects.equals(messageValue, otherMessage.messageValue) &&
                Objects.equals(locale, otherMessage.locale);
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageKey, messageValue, locale);
    }

    @Override
    public String toString() {

        // In MessageFormat a single quote escapes: '{' and '}' print braces, and '' prints one
        // quote.
        return MessageFormat.format(
                "LocalizedMessage'{' messageKey=''{0}'', messageValue=''{1}'', locale=''{2}'' '}'",
                messageKey, messageValue, locale);
    }
}

package com.mellano.msbase.resource.i18n.messageloader;

import com.mellano.msbase.resource.i18n.message.IMessage;
import com.mellano.msbase.resource.i18n.validation.LocaleValidator;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.util.CollectionUtils;

/**
 * Loads messages from {@link ResourceBundle} resources.
 * <p>
 * Messages are loaded for a set of provided locales loading all the bundle names provided by {@link ResourceBundleMessageSource#getBasenameSet()}.
 * <p>
 * Each loaded message is marked with the requested locale.
 * A bundle resolved to {@code Locale.ROOT} is only loaded for {@code Locale.US}.
 * <p>
 * It will only load messages according to the extensions supported by the {@link ResourceBundleMessageSource}.
 *
 * @see ResourceBundleMessageSource#getBasenameSet()
 */
public class ResourceBundleMessageLoader extends ResourceBundleMessageSource implements IMessageLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceBundleMessageLoader.class);

    private static final String ROOT = "ROOT";

    private final ObjectProvider<IMessage> messageObjectProvider;
    private final Set<Locale> localesToLoad;
    private final LocaleValidator localeValidator;

    public ResourceBundleMessageLoader(final ObjectProvider<IMessage> messageObjectProvider,
                                       final Set<Locale> localesToLoad,
                                       final LocaleValidator localeValidator) {

        this.messageObjectProvider = messageObjectProvider;
        this.localesToLoad = localesToLoad;
        this.localeValidator = localeValidator;
    }

    @Override
    public List<IMessage> load() {

        final List<IMessage> messages = new LinkedList<>();

        // A null or empty locale set loads nothing and returns an empty list without reading any
        // bundle.
        if (!CollectionUtils.isEmpty(localesToLoad)) {
            LOGGER.debug("Loading Messages From ResourceBundles For Locales: {}", localesToLoad);

            // No de-duplication: a key present in two basenames yields two messages for the same
            // locale.
            for (var baseName : getBasenameSet()) {
                loadMessagesInBaseName(baseName, messages);
            }
        }
        return messages;
    }

    private void loadMessagesInBaseName(final String baseName, final List<IMessage> messages) {

        for (var locale : localesToLoad) {

            final var bundle = getResourceBundle(baseName, locale);

            // A missing or ROOT-only bundle is recorded on the validator and skipped; loading
            // continues with the next locale.
            if (bundle == null || !isValidBundle(locale, bundle)) {
                LOGGER.warn("Resource Bundle not found for: '{}' in Locale '{}'", baseName, locale);
                localeValidator.addLocaleWithMissingBundle(locale);
                continue;
            }

            collectMessages(locale, bundle, messages);
        }
    }

    /**
     * Provides support for messages directly on base names. {@code Locale.US} will be provided for these messages.
     * <p>
     * For other locales, a bundle resolved to {@code Locale.ROOT} means no localized bundle exists, so it is not valid.
     *
     * @param locale the request locale.
     * @param bundle the returned bundle according to locale
     *
     * @return true if bundle is valid.
     *
     * @see ResourceBundle#getLocale()
     */
    private boolean isValidBundle(final Locale locale, final ResourceBundle bundle) {
        // Example: for Locale.FRANCE, a basename with only the base properties file resolves to
        // ROOT and is rejected; for Locale.US the same file is accepted.
        return Locale.US.equals(locale) || !Locale.ROOT.equals(bundle.getLocale());
    }

    private void collectMessages(final Locale locale, final ResourceBundle bundle, final List<IMessage> messages) {

        final var bundleLocale = bundle.getLocale();

        LOGGER.debug("For Locale: '{}', Collecting Messages From Bundle Name: '{}' with Locale '{}'",
                locale,
                bundle.getBaseBundleName(),
                Locale.ROOT.equals(bundleLocale) ? ROOT : bundleLocale
        );

        final Enumeration<String> keys = bundle.getKeys();

        while (keys.hasMoreElements()) {
            final var messageKey = keys.nextElement();
            // The cast assumes string values; any other object stored in the bundle throws
            // ClassCastException.
            final var messageValue = (String) bundle.getObject(messageKey);

            LOGGER.debug("{} = {}", messageKey, messageValue);
            final IMessage message = messageObjectProvider.getObject();
            message.setMessageKey(messageKey);
            message.setMessageValue(messageValue);
            // The requested locale is stored, not bundle.getLocale(), so a fr_FR request served
            // from a fr bundle is tagged fr_FR, and a ROOT bundle loaded for US is tagged US.
            message.setLocale(locale);
            messages.add(message);
        }
    }
}

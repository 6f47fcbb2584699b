/*
 * Logs an error for each locale recorded as missing a bundle that was requested but not received.
 * Missing locales must be added through addLocaleWithMissingBundle before validateMissingMessages
 * runs, or they are never checked.
 */
package com.mellano.msbase.resource.i18n.validation;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleValidator {

	private final static Logger LOGGER = LoggerFactory.getLogger(LocaleValidator.class);
	private final Set<Locale> localesWithMissingBundles = new HashSet<>();

	public void addLocaleWithMissingBundle(Locale locale) {
		localesWithMissingBundles.add(locale);
	}

	public void validateMissingMessages(Set<Locale> requestedLocales, Set<Locale> receivedLocales) {
		localesWithMissingBundles.stream()
				.filter(requestedLocales::contains)
				.forEach(locale -> validateMissingLocale(locale, receivedLocales));
	}

	private void validateMissingLocale(Locale locale, Set<Locale> receivedLocales) {
		if (!receivedLocales.contains(locale)) {
			LOGGER.error(
				"Messages with locale {} are not defined in internal bundle nor externally in Error Management DB",
				locale);
		}
	}
}

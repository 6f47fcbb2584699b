/*
 * Turns comma-separated locale text into an ordered set of Locale values, and formats locales as
 * language tags. parseLocaleList splits and trims each entry, then hands it to parseLocale.
 * parseLocale maps null, "en", the root locale and any tag that is not an available JDK locale to
 * en-US, and logs only the unparseable case.
 */
package com.mellano.msbase.resource.i18n.utils;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {

	private final static Logger LOGGER = LoggerFactory.getLogger(Utils.class);

	private Utils() {}

	public static boolean isNotEmpty(String string) {
		return string != null && !string.isEmpty();
	}
	
	public static String toLanguageTag(Locale locale) {
		// Root goes through toString instead of toLanguageTag, which would render it as "und".
		return Locale.ROOT.equals(locale)
				? locale.toString()
				: locale.toLanguageTag();
	}

	public static Set<Locale> parseLocaleList(String commaSeparatedLocaleList) {
		// A LinkedHashSet keeps input order and drops duplicates, so "en, en-US" yields only
		// en_US.
		Set<Locale> localeList = new LinkedHashSet<>();		
		if (Utils.isNotEmpty(commaSeparatedLocaleList)) {
			StringTokenizer tokenizer = new StringTokenizer(commaSeparatedLocaleList, ",");
			while (tokenizer.hasMoreTokens()) {
				String localeString = tokenizer.nextToken().trim();
				Locale locale = parseLocale(localeString);
				localeList.add(locale);
			}
		}
		return localeList;
	}

	public static Locale parseLocale(String localeString) {
		// null, plain "en" and unparseable values all fall back to en-US
		if (localeString == null || "en".equals(localeString)) {
			return Locale.US;
		}
		Locale locale = Locale.forLanguageTag(localeString);
		if (isValidLocale(locale)) {
			return locale;
		}
		LOGGER.error("Could not parse '{}' into a valid locale.", localeString);
		return Locale.US;
	}

	private static boolean isValidLocale(Locale locale) {
		return !Locale.ROOT.equals(locale) && LocaleUtils.isAvailableLocale(locale);
	}
}

/*
 * Collects the locale settings for the i18n module, and exists only when the enabled property is
 * "true". The default and supported locales come from SpEL expressions that run Utils parsing on
 * the raw property text. The load set is bound through a String setter. After binding and
 * injection, postConstruct adds the default locale to the load set and warns when no supported
 * locales are configured, so the load set holds the default locale once the bean is ready.
 */
package com.mellano.msbase.resource.i18n.config.properties;

import com.mellano.msbase.resource.i18n.utils.Utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.CollectionUtils;

@Configuration
@EnableConfigurationProperties
@ConditionalOnProperty(value = "com.mellano.msbase.resource.i18n.enabled", havingValue = "true")
@ConfigurationProperties(prefix = "com.mellano.msbase.resource.i18n")
public class LocalesConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger(LocalesConfig.class);

	/**
	 * Falls back to "en-US" when the default-locale property is absent; supported-locales falls
	 * back to an empty string.
	 */
	@Value("#{T(com.mellano.msbase.resource.i18n.utils.Utils).parseLocale('${com.mellano.digital.ms.default-locale:en-US}')}")
	private Locale defaultLocale;

	@Value("#{T(com.mellano.msbase.resource.i18n.utils.Utils).parseLocaleList('${com.mellano.digital.ms.supported-locales:}')}")
	private Set<Locale> supportedLocales;

	/**
	 * Starts empty so that postConstruct has a set to add to even when no load property is bound.
	 */
	private Set<Locale> localesToLoad = new HashSet<>();

	/**
	 * Binding hands the raw property text to this setter, which replaces the initial set with the
	 * parsed one and then adds Locale.US.
	 */
	public void setLocalesToLoad(final String localesToLoad) {
		this.localesToLoad = Utils.parseLocaleList(localesToLoad);
		this.localesToLoad.add(Locale.US);
	}

	public Locale getDefaultLocale() {
		return defaultLocale;
	}

	public Set<Locale> getSupportedLocales() {
		return supportedLocales;
	}

	public Set<Locale> getLocalesToLoad() {
		return localesToLoad;
	}

	@PostConstruct
	void postConstruct() {
		LOGGER.info("MSB i18n Module is enabled");

		// Done here rather than in the setter so the default locale is included whether or not the
		// load property was set, and after the setter has replaced the set.
		this.localesToLoad.add(this.defaultLocale);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("LocalesConfig - Default Locale: {} ; Supported Locales: {} ; Message Load Locales: {}",
					this.defaultLocale, this.supportedLocales, this.localesToLoad);
		}

		// Only a warning; an empty or null supported set does not stop startup.
		if (CollectionUtils.isEmpty(this.supportedLocales)) {
			LOGGER.warn("Supported Locales list is empty. Only default locale '{}' will be available.",
					this.defaultLocale);
		}
	}
}

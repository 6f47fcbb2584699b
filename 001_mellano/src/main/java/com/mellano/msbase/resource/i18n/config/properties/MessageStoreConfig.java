/*
 * Binds the message-store settings: scheduler timings given in seconds, and the locales to fetch
 * first. Both timing setters convert seconds to milliseconds and keep the result as a string. The
 * locale setter parses a list and adds Locale.US. The bean is registered under the explicit name
 * "messageStoreConfig".
 */
package com.mellano.msbase.resource.i18n.config.properties;

import com.mellano.msbase.resource.i18n.utils.Utils;

import java.time.Duration;
import java.util.Locale;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration("messageStoreConfig")
@EnableConfigurationProperties
@ConditionalOnProperty(value = "com.mellano.msbase.resource.i18n.enabled", havingValue = "true")
@ConfigurationProperties(prefix = "com.mellano.msbase.resource.i18n.messages-store")
public class MessageStoreConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger(MessageStoreConfig.class);

	private String initialDelay;
	private String ttl;
	private Set<Locale> initialFetchLocales;

	/**
	 * Seconds become milliseconds as text; for example, 5 becomes "5000".
	 */
	public void setInitialDelay(final Long initialDelay) {
		this.initialDelay = String.valueOf(Duration.ofSeconds(initialDelay).toMillis());
	}

	public void setTtl(final Long ttl) {
		this.ttl = String.valueOf(Duration.ofSeconds(ttl).toMillis());
	}

	/**
	 * Nothing adds the default locale here, so the set holds only the parsed entries plus
	 * Locale.US; if the property is never bound, the field stays null.
	 */
	public void setInitialFetchLocales(final String initialFetchLocales) {
		this.initialFetchLocales = Utils.parseLocaleList(initialFetchLocales);
		this.initialFetchLocales.add(Locale.US);
	}

	public String getInitialDelay() {
		return this.initialDelay;
	}

	public String getTtl() {
		return this.ttl;
	}

	public Set<Locale> getInitialFetchLocales() {
		return this.initialFetchLocales;
	}

	/**
	 * Only logs the bound values, and only at debug level; nothing is checked.
	 */
	@PostConstruct
	public void logProperties() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(
					"MessageStoreConfig - Initial Fetch Locales: {} ; Scheduler Properties: Initial Delay: {} ms , TTL: {} ms",
					this.initialFetchLocales, this.initialDelay, this.ttl);
		}
	}
}

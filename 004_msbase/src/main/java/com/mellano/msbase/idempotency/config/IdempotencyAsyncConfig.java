/*
 * Holds the properties under idempotency.async: an enabled flag, ttl, cache size, and per-name
 * message settings keyed either by binding name or, in the deprecated form, by topic. hasBindings
 * lets AsyncIdempotencyConfig pick which provider to build.
 */
package com.mellano.msbase.idempotency.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix="idempotency.async")
public class IdempotencyAsyncConfig {

	private boolean enabled;
	
	private int ttl;
	
	/**
	 * The cache size
	 */
	private long cacheSize;

	@Deprecated(since="7.2.0", forRemoval=true)
	public static class IdempotencyTopicConfig extends AbstractIdempotencyConfig {
		/**
		 * The nested message class gives the setter a concrete value type, so the property binder
		 * knows what to instantiate for each map entry.
		 */
		public static class IdempotencyMessageConfig extends AbstractIdempotencyMessageConfig {
		}

		public Map<String, IdempotencyMessageConfig> getMessages() {
			// The cast through Map<String, ?> exposes the inherited map with this subclass's value
			// type; it is unchecked, so the entries themselves are not verified.
			return (Map<String, IdempotencyMessageConfig>)(Map<String, ?>)getConfiguredMessages();
		}

		public void setMessages(Map<String, IdempotencyMessageConfig> messages) {
			setConfiguredMessages(messages);
		}
	}

	public static class IdempotencyBindingConfig extends AbstractIdempotencyConfig {
		public static class IdempotencyMessageConfig extends AbstractIdempotencyMessageConfig {
		}

		public Map<String, IdempotencyMessageConfig> getMessages() {
			return (Map<String, IdempotencyMessageConfig>)(Map<String, ?>)getConfiguredMessages();
		}

		public void setMessages(Map<String, IdempotencyMessageConfig> messages) {
			setConfiguredMessages(messages);
		}
	}
	

	/**
	 * The enabled topics
	 */
	private Map<String, IdempotencyTopicConfig> topics = new HashMap<>();

	/**
	 * Starts empty, so hasBindings stays false until at least one binding is configured.
	 */
	private Map<String, IdempotencyBindingConfig> bindings = new HashMap<>();

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public long getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(long cacheSize) {
		this.cacheSize = cacheSize;
	}

	@Deprecated(since = "7.2.0", forRemoval = true)
	public Map<String, IdempotencyTopicConfig> getTopics() {
		return topics;
	}

	@Deprecated(since = "7.2.0", forRemoval = true)
	public void setTopics(Map<String, IdempotencyTopicConfig> topics) {
		this.topics = topics;
	}

	public Map<String, IdempotencyBindingConfig> getBindings() {
		return bindings;
	}

	public void setBindings(Map<String, IdempotencyBindingConfig> bindings) {
		this.bindings = bindings;
	}

	/**
	 * Calls isEmpty directly, so the bindings map must not be null, as it would be after
	 * setBindings(null).
	 */
	public boolean hasBindings() {
		return !bindings.isEmpty();
	}
}

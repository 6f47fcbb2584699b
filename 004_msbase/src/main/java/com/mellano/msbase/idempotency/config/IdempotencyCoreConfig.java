/*
 * Binds the properties under idempotency: a ttl plus maps saying which operations and which
 * message types are enabled. isEmpty tells IdempotencyConfig whether to push the ttl to storage.
 */
package com.mellano.msbase.idempotency.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix="idempotency")
public class IdempotencyCoreConfig {
	
	/**
	 * Defaults to 0 when idempotency.ttl is not set.
	 */
	private int ttl;
	
	public static class IdempotencyOperationConfig {
		private boolean enabled;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}
	
	public static class IdempotencyTypeConfig {
		private boolean enabled;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}
	
	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	private Map<String, IdempotencyOperationConfig> operations = new HashMap<>();
	
	/**
	 * Two levels of keys, bound from properties shaped like
	 * idempotency.messages.<outer>.<inner>.enabled.
	 */
	private Map<String, Map<String, IdempotencyTypeConfig>> messages = new HashMap<>();

	public Map<String, IdempotencyOperationConfig> getOperations() {
		return operations;
	}

	public void setOperations(Map<String, IdempotencyOperationConfig> operations) {
		this.operations = operations;
	}

	public Map<String, Map<String, IdempotencyTypeConfig>> getMessages() {
		return messages;
	}

	public void setMessages(Map<String, Map<String, IdempotencyTypeConfig>> messages) {
		this.messages = messages;
	}

	public boolean hasOperations() {
		return !operations.isEmpty();
	}

	public boolean hasMessages() {
		return !messages.isEmpty();
	}

	/**
	 * True only when both maps are empty; an entry with enabled false still counts as configured.
	 */
	public boolean isEmpty() {
		if (operations.isEmpty() && messages.isEmpty())
			return true;
		else
			return false;
	}
}

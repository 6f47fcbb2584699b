/*
 * Binds idempotency.multiversions, which describes an async consumer: an enabled flag, ttl, max
 * cache size, safety interval, and named binding entries. Each entry pairs a channel and optional
 * topic with a corresponding channel, topic and consumer group. The Jackson annotations let the
 * same classes be read from JSON with unknown fields ignored and written without null fields.
 * matches decides whether an entry applies to a given binding and topic.
 */
package com.mellano.msbase.idempotency.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.util.StringUtils;

@ConfigurationProperties(prefix = "idempotency.multiversions")
public class MultipleVersionsIdempotencyConfig {

	/**
	 * Stays null unless some property is set beneath asyncConsumer, so callers must check for null
	 * before reading it.
	 */
	@JsonProperty("asyncConsumer")
	private AsyncConsumer asyncConsumer;
	
	public AsyncConsumer getAsyncConsumer() {
		return asyncConsumer;
	}

	public void setAsyncConsumer(AsyncConsumer asyncConsumer) {
		this.asyncConsumer = asyncConsumer;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class AsyncConsumer {

		@JsonProperty("enabled")
		private boolean enabled;

		/**
		 * These use Integer so that an unset value stays null and can be told apart from an
		 * explicit 0.
		 */
		@JsonProperty("ttl")
		private Integer ttl;
		
		@JsonProperty("maxCacheSize")
		private Integer maxCacheSize;
		
		@JsonProperty("safetyInterval")
		private Integer safetyInterval;
		
		/**
		 * The map key is only a label; matches compares against channelName, not against this key.
		 */
		@JsonProperty("bindings")
		private Map<String, IdempotencyConfig> bindings;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public Integer getTtl() {
			return ttl;
		}

		public void setTtl(Integer ttl) {
			this.ttl = ttl;
		}

		public Integer getMaxCacheSize() {
			return maxCacheSize;
		}

		public void setMaxCacheSize(Integer maxCacheSize) {
			this.maxCacheSize = maxCacheSize;
		}

		public Integer getSafetyInterval() {
			return safetyInterval;
		}

		public void setSafetyInterval(Integer safetyInterval) {
			this.safetyInterval = safetyInterval;
		}

		public Map<String, IdempotencyConfig> getBindings() {
			return bindings;
		}

		public void setBindings(Map<String, IdempotencyConfig> bindings) {
			this.bindings = bindings;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class IdempotencyConfig {

		@JsonProperty("channelName")
		private String channelName;
		
		@JsonProperty("topic")
		private String topic;
		
		@JsonProperty("correspondingChannelName")
		private String correspondingChannelName;
		
		@JsonProperty("correspondingTopic")
		private String correspondingTopic;
		
		@JsonProperty("correspondingConsumerGroup")
		private String correspondingConsumerGroup;
		
		/**
		 * matches does not look at this flag, so callers have to check enabled on their own.
		 */
		@JsonProperty("enabled")
		private boolean enabled;
		
		public String getChannelName() {
			return channelName;
		}
		public void setChannelName(String channelName) {
			this.channelName = channelName;
		}
		public String getTopic() {
			return topic;
		}
		public void setTopic(String topic) {
			this.topic = topic;
		}
		public String getCorrespondingChannelName() {
			return correspondingChannelName;
		}
		public void setCorrespondingChannelName(String correspondingChannelName) {
			this.correspondingChannelName = correspondingChannelName;
		}
		public String getCorrespondingTopic() {
			return correspondingTopic;
		}
		public void setCorrespondingTopic(String correspondingTopic) {
			this.correspondingTopic = correspondingTopic;
		}
		public String getCorrespondingConsumerGroup() {
			return correspondingConsumerGroup;
		}
		public void setCorrespondingConsumerGroup(String correspondingConsumerGroup) {
			this.correspondingConsumerGroup = correspondingConsumerGroup;
		}
		public boolean isEnabled() {
			return enabled;
		}
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		public boolean matches(String bindingName, String topicName) {
			// channelName must be set, since equals is called on it; an empty or null topic acts
			// as a wildcard, so with channelName "in" and no topic, matches("in", "x") is true,
			// while with topic "t1", matches("in", "t2") is false.
			if (channelName.equals(bindingName) && ( !StringUtils.hasLength(topic) || topic.equals(topicName)))
				return true;
			return false;
		}
	}
}

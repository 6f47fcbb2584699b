package com.mellano.msbase.idempotency.config;

import com.mellano.msbase.async.idempotency.implementation.MessageInfo;
import com.mellano.msbase.async.idempotency.implementation.MessageInfoChannelInterceptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.config.GlobalChannelInterceptor;
import org.springframework.messaging.support.ChannelInterceptor;

/**
 * The state of the message being consumed, read by the idempotency aspects and the keeper
 * updater, and the interceptor that fills it for every received message.
 */
@Configuration
@ConditionalOnExpression("${spring.cloud.stream.enabled:false}")
public class MessageInfoConfig {

	@Bean
	public MessageInfo messageInfo() {
		return new MessageInfo();
	}

	@Bean
	@GlobalChannelInterceptor(patterns = "*")
	public ChannelInterceptor messageInfoChannelInterceptor(MessageInfo messageInfo) {
		return new MessageInfoChannelInterceptor(messageInfo);
	}
}

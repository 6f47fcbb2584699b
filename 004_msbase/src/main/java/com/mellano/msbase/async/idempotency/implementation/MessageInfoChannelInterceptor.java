package com.mellano.msbase.async.idempotency.implementation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.ChannelInterceptor;

/**
 * Fills the consumer thread's MessageInfo from the headers of each received Kafka message before
 * the message reaches its listener. Messages without a received topic (sent ones) are left alone.
 */
public class MessageInfoChannelInterceptor implements ChannelInterceptor {

	private static final Logger LOGGER = LoggerFactory.getLogger(MessageInfoChannelInterceptor.class);

	private final MessageInfo messageInfo;

	public MessageInfoChannelInterceptor(MessageInfo messageInfo) {
		this.messageInfo = messageInfo;
	}

	@Override
	public Message<?> preSend(Message<?> message, MessageChannel channel) {
		MessageHeaders headers = message.getHeaders();
		String topic = headers.get(KafkaHeaders.RECEIVED_TOPIC, String.class);
		if (topic != null) {
			Integer partition = headers.get(KafkaHeaders.RECEIVED_PARTITION_ID, Integer.class);
			Long offset = headers.get(KafkaHeaders.OFFSET, Long.class);
			messageInfo.reset(topic, partition == null ? 0 : partition, offset == null ? 0L : offset);
			LOGGER.debug("Consuming topic {}, partition {}, offset {}", topic, partition, offset);
		}
		return message;
	}
}

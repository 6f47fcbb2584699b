/*
 * Checks which key AsyncIdempotencyUtils takes from each message shape, and that a key recorded in
 * a keeper stops counting as handled once enough time has passed. Both tests use plain objects,
 * with no broker and no Spring context.
 */
package com.mellano.msbase.async.idempotency;

import static org.assertj.core.api.Assertions.assertThat;

import com.mellano.msb.asyncmessaging.message.intf.IEventMetadata;
import com.mellano.msb.asyncmessaging.message.intf.IMessageHolder;
import com.mellano.msb.asyncmessaging.tmf.message.intf.IMessageModel;
import com.mellano.msb.asyncmessaging.tmf.message.intf.ITmfMessage;
import com.mellano.msbase.async.idempotency.implementation.AsyncIdempotencyUtils;
import com.mellano.msbase.async.idempotency.model.IdempotencyKeeper;
import com.mellano.msbase.async.idempotency.model.PartitionOffsetPair;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.Test;

/**
 * Message keys and types of each message kind, and the keeper's expiring cache of handled keys.
 */
class AsyncIdempotencyUtilsTest {

	/**
	 * Serves as the message model in every case: its key is fixed, and its simple class name is
	 * the type the holder case expects.
	 */
	static class Created implements IMessageModel {
		@Override
		public String getMessageKey() {
			return "model-key";
		}
	}

	/**
	 * Builds a TMF message whose event id may be null, to show the fallback from the event id to
	 * the event's own model key.
	 */
	private static ITmfMessage tmf(String eventId) {
		return new ITmfMessage() {
			@Override
			public String getEventId() {
				return eventId;
			}

			@Override
			public IMessageModel getEvent() {
				return new Created();
			}
		};
	}

	@Test
	void keyAndTypeOfEachMessageKind() throws Exception {
		IEventMetadata metadata = () -> "holder-key";
		IMessageHolder holder = new IMessageHolder() {
			@Override
			public Object getPayload() {
				return new Created();
			}

			@Override
			public IEventMetadata getEventMetadata() {
				return metadata;
			}
		};
		assertThat(AsyncIdempotencyUtils.messageKeyOf(holder)).contains("holder-key");
		assertThat(AsyncIdempotencyUtils.messageTypeOf(holder)).isEqualTo("Created");
		assertThat(AsyncIdempotencyUtils.messageKeyOf(tmf("event-id"))).contains("event-id");
		assertThat(AsyncIdempotencyUtils.messageKeyOf(tmf(null))).contains("model-key");
		assertThat(AsyncIdempotencyUtils.messageKeyOf(new Created())).contains("model-key");
		// An object of no known message shape gives an empty Optional rather than null or an
		// exception.
		assertThat(AsyncIdempotencyUtils.messageKeyOf((Object) "plain")).isEmpty();

		RecordHeaders headers = new RecordHeaders();
		// With no fndEventId header there is no key; once that header is added, its bytes give the
		// key.
		assertThat(AsyncIdempotencyUtils.messageKeyOf(headers)).isEmpty();
		headers.add("fndEventId", "header-key".getBytes(StandardCharsets.UTF_8));
		assertThat(AsyncIdempotencyUtils.messageKeyOf(headers)).contains("header-key");

		ObjectMapper json = new ObjectMapper();
		// The nested event's messageKey wins over the top-level one, so the result is "m", not
		// "x".
		assertThat(AsyncIdempotencyUtils.messageKeyOf(json.readTree("{\"event\":{\"messageKey\":\"m\"},\"messageKey\":\"x\"}")))
				.isEqualTo(Optional.of("m"));
		// A top-level eventId also wins over messageKey.
		assertThat(AsyncIdempotencyUtils.messageKeyOf(json.readTree("{\"eventId\":\"e\",\"messageKey\":\"x\"}"))).contains("e");
	}

	@Test
	void aKeyIsADuplicateWithinTheTtlOnly() throws Exception {
		// The fourth argument is 1 here, and the 1100 ms sleep below is what turns k from handled
		// back to unknown; no consumer is supplied.
		IdempotencyKeeper keeper = new IdempotencyKeeper("topic", "group", 10, 1, () -> null);
		keeper.addHandledMessage("k", new PartitionOffsetPair(0, 4));
		assertThat(keeper.handledMessage("k")).isTrue();
		assertThat(keeper.getHandledMessage("k").getOffset()).isEqualTo(4);
		Thread.sleep(1100);
		assertThat(keeper.handledMessage("k")).isFalse();
	}
}

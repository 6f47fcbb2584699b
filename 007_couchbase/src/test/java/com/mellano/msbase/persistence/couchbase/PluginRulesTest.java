package com.mellano.msbase.persistence.couchbase;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.mellano.msbase.persistence.couchbase.async.retrystrategy.ExponentialRetryStrategy;
import com.mellano.msbase.persistence.couchbase.async.retrystrategy.FixedRetryStrategy;
import com.mellano.msbase.persistence.couchbase.async.retrystrategy.LinearRetryStrategy;
import com.mellano.msbase.persistence.couchbase.cbkc.filter.DataConsistencyEventFilter;
import com.mellano.msbase.persistence.couchbase.utils.UniqueObfuscator;
import com.couchbase.client.core.msg.Request;
import com.couchbase.client.core.msg.RequestContext;
import com.couchbase.client.core.msg.Response;
import com.couchbase.client.core.retry.RetryReason;
import com.couchbase.client.core.retry.RetryStrategy;
import com.couchbase.connect.kafka.handler.source.DocumentEvent;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

@SuppressWarnings("unchecked")
class PluginRulesTest {

	private static DocumentEvent event(DocumentEvent.Type type, String key, String json) {
		return new DocumentEvent(type, key, json.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void eventFilterDropsExpiryUnknownDcKeysAndTempDocuments() {
		DataConsistencyEventFilter filter = new DataConsistencyEventFilter();
		assertTrue(filter.pass(event(DocumentEvent.Type.MUTATION, "Customer_1", "{\"type\":\"Customer\"}")));
		assertTrue(filter.pass(event(DocumentEvent.Type.DELETION, "Customer_1", "{}")));
		assertFalse(filter.pass(event(DocumentEvent.Type.EXPIRATION, "Customer_1", "{}")));
		assertFalse(filter.pass(event(DocumentEvent.Type.UNKNOWN, "Customer_1", "{}")));
		assertFalse(filter.pass(event(DocumentEvent.Type.MUTATION, "DC-EVENTS::42", "{}")));
		assertFalse(filter.pass(event(DocumentEvent.Type.MUTATION, "Other_1", "{\"type\":\"DC-EVENTS-TMP\"}")));
		assertFalse(filter.pass(event(DocumentEvent.Type.MUTATION, "Other_1", "not json")));
	}

	private static List<Long> delays(RetryStrategy strategy, int... attempts) {
		return IntStream.of(attempts).mapToObj(attempt -> {
			Request<Response> request = mock(Request.class);
			RequestContext context = mock(RequestContext.class);
			when(request.idempotent()).thenReturn(true);
			when(request.context()).thenReturn(context);
			when(context.retryAttempts()).thenReturn(attempt);
			when(context.lastRetryDuration()).thenReturn(Duration.ZERO);
			return strategy.shouldRetry(request, RetryReason.KV_LOCKED).join().duration().orElseThrow().toMillis();
		}).collect(Collectors.toList());
	}

	@Test
	void retryStrategiesGiveTheirDelays() {
		assertEquals(List.of(7L, 7L, 7L), delays(new FixedRetryStrategy(TimeUnit.MILLISECONDS, 7), 1, 2, 5));
		// iteration x factor, kept within [lower, upper]
		assertEquals(List.of(10L, 10L, 30L, 50L), delays(new LinearRetryStrategy(TimeUnit.MILLISECONDS, 50, 10, 10), 0, 1, 3, 9));
		List<Long> exponential = delays(new ExponentialRetryStrategy(TimeUnit.MILLISECONDS, 100, 10, 2), 1, 2, 3, 4, 10);
		assertEquals(List.of(10L, 20L, 40L, 80L, 100L), exponential);

		Request<Response> notIdempotent = mock(Request.class);
		assertFalse(new FixedRetryStrategy(TimeUnit.MILLISECONDS, 7).shouldRetry(notIdempotent,
			java.util.Arrays.stream(RetryReason.values()).filter(r -> !r.allowsNonIdempotentRetry()).findFirst().orElseThrow())
			.join().duration().isPresent());
	}

	@Test
	void obfuscatorIsABijection() {
		UniqueObfuscator obfuscator = new UniqueObfuscator(100_000L, 699015293740230161L, 808754369805225830L);
		BitSet seen = new BitSet();
		for (long x = 0; x < 100_000; x++) {
			long y = obfuscator.obfuscate(x);
			assertTrue(y >= 0 && y < 100_000);
			assertFalse(seen.get((int) y), "duplicate " + y);
			seen.set((int) y);
		}
		assertThrows(IllegalArgumentException.class, () -> new UniqueObfuscator(100L, 10L, 1L));
	}
}

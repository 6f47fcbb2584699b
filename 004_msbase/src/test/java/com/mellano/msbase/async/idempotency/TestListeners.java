/*
 * Records, for each input channel, the message keys its stream listener received in arrival order,
 * for KafkaIdempotencyTest to poll.
 */
package com.mellano.msbase.async.idempotency;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.annotation.Input;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.messaging.SubscribableChannel;

/**
 * Listeners of the tests (woven with the part's aspects); each records the keys it handled.
 */
@EnableBinding(TestListeners.Channels.class)
public class TestListeners {

	/**
	 * These three input names must match the bindings set in KafkaIdempotencyTest.start.
	 */
	public interface Channels {
		@Input("legacyIn")
		SubscribableChannel legacy();

		@Input("keeperIn")
		SubscribableChannel keeper();

		@Input("newIn")
		SubscribableChannel newVersion();
	}

	/**
	 * Copy-on-write lists, because consumer threads append while the test thread reads. They are
	 * package-private so the test can read them directly.
	 */
	final List<String> legacy = new CopyOnWriteArrayList<>();
	final List<String> keeper = new CopyOnWriteArrayList<>();
	final List<String> newVersion = new CopyOnWriteArrayList<>();

	@StreamListener("legacyIn")
	public void onLegacy(TestEvent event) {
		legacy.add(event.getMessageKey());
	}

	@StreamListener("keeperIn")
	public void onKeeper(TestEvent event) {
		keeper.add(event.getMessageKey());
	}

	@StreamListener("newIn")
	public void onNewVersion(TestEvent event) {
		newVersion.add(event.getMessageKey());
	}
}

package com.mellano.example.ms;

import com.mellano.stubs.servers.couchbase.CouchbaseMockServer;
import com.mellano.stubs.servers.kafka.EmbeddedKafkaServer;

import java.util.Map;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Starts the outside-server stand-ins the example's configuration points at, once per test run,
 * before the first example context: the Couchbase stand-in on its usual ports (bucket "example",
 * emptied for each new context, so each context starts with no customers) and the Kafka stand-in
 * on a free port, which the binder is then pointed at. Registered in spring.factories.
 */
public class StandIns implements ApplicationContextInitializer<ConfigurableApplicationContext> {

	private static CouchbaseMockServer couchbase;
	private static EmbeddedKafkaServer kafka;

	@Override
	public synchronized void initialize(ConfigurableApplicationContext context) {
		if (couchbase == null) {
			try {
				couchbase = new CouchbaseMockServer(CouchbaseMockServer.DEFAULT_BUCKET,
						CouchbaseMockServer.DEFAULT_PASSWORD, CouchbaseMockServer.DEFAULT_PORT);
				couchbase.start();
			} catch (Exception e) {
				throw new IllegalStateException("Couchbase stand-in not started (ports 8091/11210 taken?)", e);
			}
			kafka = new EmbeddedKafkaServer(0, EmbeddedKafkaServer.DEFAULT_PARTITIONS);
			kafka.start();
		} else {
			couchbase.flush();
		}
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("stand-ins",
				Map.of("spring.cloud.stream.kafka.binder.brokers", kafka.getBrokersAsString())));
	}
}

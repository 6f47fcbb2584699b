package com.mellano.example.ms;

import com.mellano.stubs.servers.couchbase.CouchbaseMockServer;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the Couchbase stand-in (bucket "example", ports 8091/11210) once per test run before any
 * example context, so the example's provider finds its server, and empties its bucket for each new
 * context (each context starts with no customers). Registered in spring.factories.
 */
public class CouchbaseStandInInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

	private static CouchbaseMockServer server;

	@Override
	public synchronized void initialize(ConfigurableApplicationContext context) {
		if (server == null) {
			try {
				server = new CouchbaseMockServer(CouchbaseMockServer.DEFAULT_BUCKET, CouchbaseMockServer.DEFAULT_PASSWORD,
						CouchbaseMockServer.DEFAULT_PORT);
				server.start();
			} catch (Exception e) {
				throw new IllegalStateException("Couchbase stand-in not started (ports 8091/11210 taken?)", e);
			}
		} else {
			server.flush();
		}
	}
}

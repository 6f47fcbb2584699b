/*
 * Provides the beans the provider tests autowire: a CouchbaseDTOProvider named main, a
 * DataConsistencyEventsProvider wrapping it, and a fixed IMsbWrapperSecurity. The security bean's
 * headers are the source of the stored kafka_headers and the event headers that the tests check.
 * The Couchbase server starts the first time the provider bean is created and is kept in a static
 * field, so later contexts in the same JVM reuse it instead of starting another.
 */
package com.mellano.msbase.persistence.couchbase;

import com.mellano.msb.wrapper.IMsbWrapperSecurity;
import com.mellano.msbase.persistence.couchbase.config.CouchbaseConfig;
import com.mellano.msbase.persistence.couchbase.config.CouchbaseServicesConfig;
import com.mellano.msbase.persistence.couchbase.repository.dto.KeyCouchbaseDTO;
import com.mellano.msbase.repository.key.implementation.SimpleKey;
import com.mellano.stubs.servers.couchbase.CouchbaseMockServer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring context of the part as a host declares it, on the Couchbase stand-in started once per
 * test run (ports 8091/11210, bucket "test").
 */
@Configuration
@EnableConfigurationProperties
@Import({ CouchbaseConfig.class, CouchbaseServicesConfig.class })
public class CouchbaseTestContext {

	// Mirrors the properties listed on CouchbaseDTOProviderTest. Customer is the DTO class that
	// data consistency treats as a resource, and Note stays outside it.
	static final String[] PROPERTIES = {
		"couchbase.cluster.cluster-url=127.0.0.1",
		"couchbase.providers.main.bucket-name=test",
		"couchbase.providers.main.username=test",
		"couchbase.providers.main.password=password",
		"data-consistency.resource-managment-settings-list[0].dto-class=Customer",
		"msb.objectid.generator.type=S" };

	private static CouchbaseMockServer server;

	// Being synchronized, together with the null check, means concurrent context starts create at
	// most one server.
	static synchronized void startServer() throws Exception {
		if (server == null) {
			server = new CouchbaseMockServer("test", "password", 8091);
			server.start();
		}
	}

	@Bean
	public ICouchbaseDTOProvider couchbaseDTOProvider() throws Exception {
		// Starts the server before the provider is built, so it is running by the time the
		// provider is in use.
		startServer();
		return new CouchbaseDTOProvider("main");
	}

	@Bean
	public DataConsistencyEventsProvider dataConsistencyEventsProvider(ICouchbaseDTOProvider provider) {
		return new DataConsistencyEventsProvider(provider);
	}

	@Bean
	public IMsbWrapperSecurity msbWrapperSecurity() {
		return new IMsbWrapperSecurity() {
			public String getSecurityToken() { return "token-1"; }
			// The headers are given in lower case, and the provider tests find them under
			// X-B3-TraceId and Env-ID in stored documents. The Authorization header is not among
			// the values the tests look for.
			public Map<String, Object> getHeaders() { return Map.of("x-b3-traceid", "abc", "env-id", "e1", "Authorization", "Bearer x"); }
			public Map<String, String> getForwardedHeaders() { return Map.of("x-forwarded", "1"); }
			public Map<String, Object> getInitiatorAuthorizationClaims() { return Map.of(); }
		};
	}

	/** A resource DTO (listed in data-consistency settings). */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Customer extends KeyCouchbaseDTO<SimpleKey> {
		private static final long serialVersionUID = 1L;
		/**
		 * Public field, stored as the name property and read back through events.
		 */
		public String name;
	}

	/** A DTO outside data consistency. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Note extends KeyCouchbaseDTO<SimpleKey> {
		private static final long serialVersionUID = 1L;
		public String text;
	}
}

/*
 * Starts the app on a random port with propagation on, key qp and parameters tenant and lang. Each
 * test calls /hop, which calls /echo on the same server through the RestTemplate bean; /echo
 * returns the baggage-qp and baggage_qp headers it received, joined by '|'. The header value is
 * the query-string form the propagation helper writes, so the test turns it back into a map with
 * that same helper. Only the configured parameters are expected downstream, merged with any
 * baggage the first call already carried.
 */
package com.mellano.msbase.queryparameters.propagation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mellano.msbase.queryparameters.propagation.config.QueryParamsPropagationConfig;
import com.mellano.msbase.queryparameters.propagation.filter.QueryParamsPropagationFilter;
import com.mellano.msbase.queryparameters.propagation.filter.helper.IPropagationFilterHelper;

import java.util.Map;

import javax.inject.Inject;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * Query-param propagation: the filter puts the configured parameters into the baggage, and a
 * downstream RestTemplate call carries them as baggage headers.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"com.mellano.msb.propagation.enabled=true", "com.mellano.msb.propagation.key=qp",
		"com.mellano.msb.propagation.parameters=tenant,lang" })
class QueryParamsPropagationTest {

	// Auto-configuration supplies the web server and the RestTemplateBuilder; the propagation
	// config and filter are imported directly.
	@Configuration
	@EnableAutoConfiguration
	@Import({ QueryParamsPropagationConfig.class, QueryParamsPropagationFilter.class, Downstream.class })
	static class App {
		@Bean
		RestTemplate restTemplate(RestTemplateBuilder builder) {
			// Built from the builder, the template gets the customizers that auto-configuration
			// registered on it.
			return builder.build();
		}
	}

	/** The calling resource and the downstream service it calls, which echoes the baggage. */
	@RestController
	static class Downstream {
		@Inject
		private RestTemplate restTemplate;

		@GetMapping("/hop")
		String hop(@RequestParam("port") int port) {
			// Calls back into the same server, so the values propagated while serving /hop travel
			// on this outgoing request.
			return restTemplate.getForObject("http://localhost:" + port + "/echo", String.class);
		}

		@GetMapping("/echo")
		String echo(@RequestHeader(name = "baggage-qp", required = false) String dash,
				@RequestHeader(name = "baggage_qp", required = false) String underscore) {
			// A missing header is bound as null and prints as "null".
			return dash + "|" + underscore;
		}
	}

	@LocalServerPort
	private int port;
	@Inject
	private TestRestTemplate http;
	@Inject
	private IPropagationFilterHelper helper;

	@Test
	void configuredQueryParamsReachTheDownstreamCall() {
		// "other" is not a configured parameter, so only tenant and lang arrive, and both header
		// spellings carry the same value.
		String[] carried = http.getForObject("/hop?port={p}&tenant=t1&lang=en&other=zz", String.class, port).split("\\|");
		assertEquals(Map.of("tenant", "t1", "lang", "en"), helper.convert(carried[0]));
		assertEquals(carried[0], carried[1]);
		// With none of the configured parameters in the request, no baggage-qp header is sent.
		assertEquals("null", http.getForObject("/hop?port={p}&other=zz", String.class, port).split("\\|")[0]);
	}

	@Test
	void mergesWithTheIncomingBaggage() {
		HttpHeaders headers = new HttpHeaders();
		// The incoming baggage holds tenant=t0 and x=1, and the request adds lang=fr.
		headers.add("baggage-qp", helper.convert(Map.of("tenant", "t0", "x", "1")));
		String carried = http.exchange("/hop?port={p}&lang=fr", HttpMethod.GET, new HttpEntity<>(headers), String.class,
				port).getBody().split("\\|")[0];
		// All three entries arrive, so an incoming entry that is not configured, such as x,
		// survives the merge.
		assertEquals(Map.of("tenant", "t0", "x", "1", "lang", "fr"), helper.convert(carried));
	}

}

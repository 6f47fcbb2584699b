/*
 * Sends requests through MockMvc and, for form data, through the real server on a random port,
 * then checks the responses and the in-memory document map. All tests share one context, and so
 * one MapIdempotencyCouchbaseHelper and one call counter. That is why each test uses its own trace
 * ids (t1 to t4), keeping its keys apart from the others.
 */
package com.mellano.msbase.idempotency;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.mellano.msb.wrapper.ISessionProvider;
import com.mellano.msbase.idempotency.config.IdempotencyConfig;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * HTTP request idempotency: the interceptor, the multi-read filter and the idempotency documents
 * of IdempotencyConfig, on an operation enabled by its Java method name.
 */
@SpringBootTest(classes = IdempotencyInterceptorTest.App.class, webEnvironment = WebEnvironment.RANDOM_PORT, properties = "idempotency.operations.placeOrder.enabled=true")
@AutoConfigureMockMvc
class IdempotencyInterceptorTest {

	@SpringBootConfiguration
	@EnableAutoConfiguration
	@Import({IdempotencyConfig.class, Orders.class})
	static class App {
		@Bean
		MapIdempotencyCouchbaseHelper idempotencyCouchbaseHelper() {
			return new MapIdempotencyCouchbaseHelper();
		}

		@Bean
		ISessionProvider sessionProvider() {
			// This session id shows up in the key when a request has no trace id header.
			return () -> "session-1";
		}
	}

	@RestController
	static class Orders {
		final AtomicInteger calls = new AtomicInteger();

		@PostMapping("/orders/**")
		String placeOrder(@RequestBody String body) {
			// A body containing fail throws here, so a test can leave a request failed.
			if (body.contains("fail")) {
				throw new IllegalStateException("failed");
			}
			return "order " + calls.incrementAndGet();
		}

		/**
		 * Not an idempotency operation; it only shows that form parameters still bind with the
		 * multi-read filter in place.
		 */
		@PostMapping("/forms")
		String form(@RequestParam String name) {
			return "form " + name;
		}
	}

	@Inject
	private MockMvc mvc;
	@Inject
	private MapIdempotencyCouchbaseHelper documents;
	@LocalServerPort
	private int port;

	private static MockHttpServletRequestBuilder order(String traceId, String body) {
		MockHttpServletRequestBuilder request = post("/orders/1").content(body).header("Content-Type", "text/plain");
		// A null trace id sends no X-B3-TraceId header, so the key falls back to the session.
		return traceId == null ? request : request.header("X-B3-TraceId", traceId);
	}

	@Test
	void sameRequestTwiceIsRefusedUnlessOverridden() throws Exception {
		mvc.perform(order("t1", "a")).andExpect(status().isOk());
		mvc.perform(order("t1", "a")).andExpect(status().isConflict())
				.andExpect(content().string(org.hamcrest.Matchers.containsString(
						"\"code\": \"IDEMPOTENCY-DUPLICATE-REQUEST-CODE\", \"message\" : \"This is a duplicate request. It is ignored. Request status = PROCESSED\", \"traceId\": \"t1\"")));
		// The override header lets the same request run again despite its PROCESSED document.
		mvc.perform(order("t1", "a").header("X-Idempotency-Override", "true")).andExpect(status().isOk());
	}

	@Test
	void keyHashesBodyUriQueryAndHeadersAndFallsBackToTheSession() throws Exception {
		// The trace id is t2 every time; changing the body, the path or a query parameter, or
		// adding a header, each gives a new key, so none of these is a conflict.
		mvc.perform(order("t2", "a")).andExpect(status().isOk());
		mvc.perform(order("t2", "b")).andExpect(status().isOk());
		mvc.perform(post("/orders/2").content("a").header("Content-Type", "text/plain").header("X-B3-TraceId", "t2"))
				.andExpect(status().isOk());
		mvc.perform(order("t2", "a").queryParam("q", "1")).andExpect(status().isOk());
		mvc.perform(order("t2", "a").header("X-Extra", "1")).andExpect(status().isOk());

		mvc.perform(order(null, "s")).andExpect(status().isOk());
		mvc.perform(order(null, "s")).andExpect(status().isConflict());
		// The stored key starts with the operation name and the session id from App's session
		// provider.
		assertThat(documents.statuses.keySet()).anyMatch(key -> key.startsWith("Op(placeOrder)SessionId(session-1)"));
	}

	@Test
	void inProgressAndFailedRequests() throws Exception {
		// The next document read fails, and the interceptor answers it with a 409 and status
		// INPROGRESS, as for a request held by another.
		documents.failGet = true;
		mvc.perform(order("t3", "a")).andExpect(status().isConflict())
				.andExpect(content().string(org.hamcrest.Matchers.containsString("Request status = INPROGRESS")));

		// a failing handler leaves the request UNPROCESSED, so the same request runs again
		assertThatThrownBy(() -> mvc.perform(order("t4", "fail"))).hasRootCauseMessage("failed");
		// The document stays UNPROCESSED, so the repeat below runs the handler again and fails the
		// same way instead of getting a 409.
		assertThat(documents.statuses.values()).contains("UNPROCESSED");
		assertThatThrownBy(() -> mvc.perform(order("t4", "fail"))).hasRootCauseMessage("failed");
	}

	@Test
	void formParametersPassTheMultiReadFilter() {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		// A real HTTP request to the random port, not MockMvc; the handler must still see
		// name=Ann.
		assertThat(new RestTemplate().postForObject("http://localhost:" + port + "/forms", new HttpEntity<>("name=Ann", headers), String.class))
				.isEqualTo("form Ann");
	}
}

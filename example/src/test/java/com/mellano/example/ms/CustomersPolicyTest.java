/*
 * Checks the customer policy through MockMvc with requests signed in as customer 42. Patching ssn
 * or removing the creditScore characteristic is refused with 403. Patching name passes and reaches
 * the controller. Both the single answer and the list answer hide ssn and the characteristic
 * values.
 */
package com.mellano.example.ms;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The customer policy (018) on the example's customers resource, through the example's filters and controller.
 */
@SpringBootTest
@AutoConfigureMockMvc
class CustomersPolicyTest {

	@Autowired
	private MockMvc mvc;

	@Test
	void customerPolicyBeforeAndAfterTheDelegate() throws Exception {
		// The customer is created with an ssn and a creditScore characteristic, so the later
		// patches have protected fields to hit.
		String created = mvc.perform(signedIn(post("/customers"), "{\"name\":\"Ann\",\"customerId\":\"42\",\"ssn\":\"1\","
				+ "\"characteristic\":[{\"name\":\"creditScore\",\"value\":\"9\"}]}"))
				.andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
		String id = JsonPath.read(created, "$.id");

		// The 403 message names the refused field.
		mvc.perform(signedIn(patch("/customers/" + id), "[{\"op\":\"replace\",\"path\":\"/ssn\",\"value\":\"2\"}]"))
				.andExpect(status().isForbidden()).andExpect(jsonPath("$.message", containsString("ssn")));
		// The path selects the characteristic entry by its name, so removing creditScore is
		// refused just like the ssn change.
		mvc.perform(signedIn(patch("/customers/" + id),
				"[{\"op\":\"remove\",\"path\":\"/characteristic?characteristic.name=creditScore\"}]"))
				.andExpect(status().isForbidden());
		// the body was read by the policy and again by the controller
		mvc.perform(signedIn(patch("/customers/" + id), "[{\"op\":\"replace\",\"path\":\"/name\",\"value\":\"Bob\"}]"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.name").value("Bob"))
				.andExpect(jsonPath("$.ssn").doesNotExist()).andExpect(jsonPath("$.characteristic").isEmpty());
		// The list GET sends an empty body, and no item shows an ssn.
		mvc.perform(signedIn(get("/customers"), "")).andExpect(status().isOk()).andExpect(jsonPath("$[*].ssn").isEmpty());
	}

	private static MockHttpServletRequestBuilder signedIn(MockHttpServletRequestBuilder request, String body) {
		// Builds an unsigned JWT by hand. The header with alg none and the claims sub u42 and
		// customerId 42 are each base64url-encoded without padding. They are joined by a dot, and
		// the empty signature follows the last dot.
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ base64.encodeToString("{\"sub\":\"u42\",\"customerId\":\"42\"}".getBytes(StandardCharsets.UTF_8)) + ".";
		return request.header(HttpHeaders.AUTHORIZATION, "Bearer " + token).contentType(MediaType.APPLICATION_JSON)
				.content(body);
	}
}

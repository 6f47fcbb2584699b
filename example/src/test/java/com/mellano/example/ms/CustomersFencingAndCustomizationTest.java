/*
 * Checks through MockMvc that reading customers depends on the claims in the caller's bearer
 * token, and that posted customers are completed and validated before they are stored. Tokens are
 * unsigned JWTs built from claim pairs. Customers are created with no Authorization header and
 * read back under different tokens.
 */
package com.mellano.example.ms;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.emptyIterable;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import java.util.List;

import javax.inject.Inject;

import org.hamcrest.Matcher;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;

/**
 * The 013 and 014 jobs as the example serves them: data fencing of the customers resource by the bearer
 * token's claims, and the customization scripts of the customer mapper.
 */
@SpringBootTest
@AutoConfigureMockMvc
class CustomersFencingAndCustomizationTest {

	@Inject
	private MockMvc mvc;

	/**
	 * Claims come as alternating names and values, e.g. token("customerId", "42", "sub", "u42").
	 * Names must be strings and the count must be even, or the cast or claims[i + 1] throws. The
	 * PlainJWT carries no signature.
	 */
	static String token(Object... claims) {
		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
		for (int i = 0; i < claims.length; i += 2) {
			builder.claim((String) claims[i], claims[i + 1]);
		}
		return "Bearer " + new PlainJWT(builder.build()).serialize();
	}

	private String create(String body) throws Exception {
		// Returns the id the resource generated, read from the created customer's JSON.
		return JsonPath.read(mvc.perform(post("/customers").contentType(MediaType.APPLICATION_JSON).content(body))
				.andExpect(status().isCreated()).andReturn().getResponse().getContentAsString(), "$.id");
	}

	private void read(String id, String token, ResultMatcher expected) throws Exception {
		mvc.perform(get("/customers/" + id).header("Authorization", token)).andExpect(expected);
	}

	@Test
	void customersAreFencedByTheCallersToken() throws Exception {
		String own = create("{\"name\":\"Ann\",\"customerId\":\"42\"}");
		String other = create("{\"name\":\"Bob\",\"customerId\":\"7\"}");
		String c42 = token("customerId", "42", "sub", "u42");
		read(own, c42, status().isOk());
		// A customer with a different customerId than the token's is refused with 403 and an empty
		// body; an empty Authorization header is refused too.
		read(other, c42, status().isForbidden());
		mvc.perform(get("/customers/" + other).header("Authorization", c42)).andExpect(content().string(""));
		read(other, "", status().isForbidden());
		// The list is narrowed to the caller's customerId rather than refused outright.
		mvc.perform(get("/customers").header("Authorization", c42)).andExpect(status().isOk())
				.andExpect(jsonPath("$[*].customerId", everyIs("42")));
		// An internal claim, or the INTERNAL role, reads any customer.
		read(other, token("internal", true), status().isOk());
		read(other, token("roles", List.of("INTERNAL")), status().isOk());
		// A CSR acting on behalf of customer 42 is held to that customer.
		String csrOnBehalf = token("roles", List.of("CSR"), "onBehalf", true, "customerId", "42");
		read(other, csrOnBehalf, status().isForbidden());
		read(own, csrOnBehalf, status().isOk());
		// An anonymous token with subject anon-42 reads customer 42 but not customer 7.
		read(own, token("anonymous", "true", "sub", "anon-42"), status().isOk());
		read(other, token("anonymous", "true", "sub", "anon-42"), status().isForbidden());
	}

	private static Matcher<Iterable<? extends String>> everyIs(String value) {
		// Requiring a non-empty list keeps the check from passing on an empty result, which
		// everyItem alone would accept.
		return allOf(not(emptyIterable()), everyItem(is(value)));
	}

	@Test
	void postedCustomersAreCompletedAndValidatedByTheScripts() throws Exception {
		String internal = token("internal", true);
		// Without a displayName the scripts fill it from name; a given displayName is kept.
		read(create("{\"name\":\"Cid\",\"customerId\":\"42\"}"), internal, jsonPath("$.displayName").value("Cid"));
		read(create("{\"name\":\"Dee\",\"displayName\":\"D\",\"customerId\":\"42\"}"), internal, jsonPath("$.displayName").value("D"));
		// A blank name is rejected with 400, and the validation message appears in the status
		// reason.
		mvc.perform(post("/customers").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\" \"}"))
				.andExpect(status().isBadRequest())
				.andExpect(status().reason(containsString("Entity Validation Errors:\nname must not be empty")));
	}
}

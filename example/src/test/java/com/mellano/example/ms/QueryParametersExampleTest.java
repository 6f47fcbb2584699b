/*
 * Exercises the customers endpoints' query parameters through MockMvc, and calls the filter parser
 * directly to check how encrypted fields are rewritten. The property set on the class turns on
 * encrypted-field search, which the second test needs. The first test relies on the context
 * starting with no customers, so that ids and list positions follow the order of creation.
 */
package com.mellano.example.ms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.mellano.msbase.queryparameters.FilterCondition;
import com.mellano.msbase.queryparameters.IFilterParameterParser;
import com.mellano.msnext.protecteddata.api.ProtectedDataSearch;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import javax.inject.Inject;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The 003 jobs as the example serves them: Parameters on the customers list, JSON-path request
 * validation and response filtering, and encrypted search with the protected-data stand-in.
 */
@SpringBootTest(properties = "com.mellano.msb.filter-parameter-parser.search-encrypted-fields.enabled=true")
@AutoConfigureMockMvc
class QueryParametersExampleTest {

	/** Data fencing lets an internal caller read every customer */
	static final String INTERNAL = "Bearer " + new PlainJWT(new JWTClaimsSet.Builder().claim("internal", true).build()).serialize();

	@Inject
	private MockMvc mvc;
	@Inject
	private IFilterParameterParser filterParameterParser;
	@Inject
	private ProtectedDataSearch protectedDataSearch;

	@Test
	void customersListAndFieldsFollowTheQueryParameters() throws Exception {
		// Three customers created in this order get the ids and positions that the later requests
		// address.
		for (String name : new String[] { "Ann", "Bob", "Cid" }) {
			mvc.perform(post("/customers").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name + "\"}"))
					.andExpect(status().isCreated());
		}
		// sort -name orders descending as Cid, Bob, Ann; start 1 with page size 1 leaves only Bob.
		mvc.perform(get("/customers").header("Authorization", INTERNAL).param("sort", "-name").param("start", "1").param("pageSize", "1")
				.param("filter", "status==open,closed&total>=10")).andExpect(status().isOk())
				.andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].name").value("Bob"));
		// Customer_1 is Ann, the first customer created. fields=name keeps name and the id but
		// drops other fields such as createdBy.
		mvc.perform(get("/customers/Customer_1").header("Authorization", INTERNAL).param("fields", "name")).andExpect(status().isOk())
				.andExpect(jsonPath("$.name").value("Ann")).andExpect(jsonPath("$.id").value("Customer_1"))
				.andExpect(jsonPath("$.createdBy").doesNotExist());
		// fields=none leaves only the id of each customer, here the third one.
		mvc.perform(get("/customers").header("Authorization", INTERNAL).param("fields", "none")).andExpect(jsonPath("$[2].id").exists())
				.andExpect(jsonPath("$[2].name").doesNotExist());
		// An empty fields value is refused with 400, and so is a filter expression in the next
		// request.
		mvc.perform(get("/customers").header("Authorization", INTERNAL).param("fields", "")).andExpect(status().isBadRequest());
		mvc.perform(get("/customers").header("Authorization", INTERNAL).param("fields", "items[?(@.qty>1)]")).andExpect(status().isBadRequest());
	}

	@Test
	void encryptedFieldsAreSearchedThroughTheirBlindIndex() {
		// parseFilter runs outside a MockMvc request here, so a GET /customers request is bound to
		// the thread first. The finally block unbinds it so that later code on this thread does
		// not see it.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest("GET", "/customers")));
		try {
			FilterCondition condition = (FilterCondition) filterParameterParser.parseFilter("name==Ann");
			// name is an encrypted field, so the condition targets its blind index.
			assertEquals("name_bidx", condition.getFieldName());
			// The value is replaced by the hash that ProtectedDataSearch gives for domain
			// customers, field name and value Ann.
			assertEquals(protectedDataSearch.hashFilter("customers", "name", "Ann").getHashValue(), condition.getValues().get(0));
			// status is not encrypted, so its field name is left as it is.
			assertEquals("status", ((FilterCondition) filterParameterParser.parseFilter("status==Ann")).getFieldName());
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
	}

}

/*
 * Exercises the JSON-path input validation and response filter beans of JsonPathConfig, with id
 * made a mandatory root attribute through a test property. Responses are Customer objects or lists
 * of them, and each result is written with the same ObjectMapper so JSON text can be compared. The
 * filter keeps the attributes the fields expression names plus id, while every other field keeps
 * the value of a newly built object: null, an empty list or 0. Asking for all fields returns the
 * input object itself. One test switches the failing mode on the shared configuration bean and
 * restores it in a finally block.
 */
package com.mellano.msbase.resource.filter.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mellano.msbase.resource.filter.response.config.JsonPathConfig;
import com.mellano.msbase.resource.filter.response.config.JsonPathConfiguration;
import com.mellano.msbase.resource.filter.response.exceptions.JsonPathNoPathFoundException;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathFilterResponse;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathInputValidation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * JSON-path request validation and response filtering through the beans of JsonPathConfig.
 */
@SpringJUnitConfig(JsonPathFilterTest.Config.class)
@TestPropertySource(properties = "json-path-filter.mandatory-root-attributes=id")
public class JsonPathFilterTest {

	/**
	 * EnableConfigurationProperties lets JsonPathConfiguration bind the json-path-filter
	 * properties; the ObjectMapper bean is injected below for writing results.
	 */
	@Configuration
	@EnableConfigurationProperties
	@Import(JsonPathConfig.class)
	static class Config {
		@Bean
		ObjectMapper objectMapper() {
			return new ObjectMapper();
		}
	}

	@Inject
	private IJsonPathInputValidation validation;
	@Inject
	private IJsonPathFilterResponse filter;
	@Inject
	private JsonPathConfiguration configuration;
	@Inject
	private ObjectMapper objectMapper;

	@Test
	void validationRejectsEmptyQueryAndBadSyntax() {
		// An empty fields value gives a 400 response carrying a message body rather than an
		// exception.
		ResponseEntity<String> empty = validation.validate("");
		assertEquals(400, empty.getStatusCodeValue());
		assertEquals("Fields cannot be empty.", empty.getBody());
		// Query expressions containing '@' are refused with their own message.
		assertEquals("Fields cannot contain query ('@') attribute.", validation.validate("items[?(@.qty>1)]").getBody());
		// A space inside a path is a syntax error and also gets 400.
		assertEquals(400, validation.validate("$.a b").getStatusCodeValue());
		// Valid input yields null, not a success response.
		assertNull(validation.validate("name,status"));
	}

	@Test
	void filtersAResponseKeepingTheMandatoryAttributes() throws Exception {
		// Only name is requested, yet id is kept as mandatory; status is null and items is empty,
		// which shows the result is a new Customer.
		assertEquals("{\"id\":\"1\",\"name\":\"Ann\",\"status\":null,\"items\":[]}", filtered("name", customer("1")));
		// "none" keeps only the mandatory id.
		assertEquals("{\"id\":\"1\",\"name\":null,\"status\":null,\"items\":[]}", filtered("none", customer("1")));
		// Selecting sku through every item builds a new Item per element, so qty shows 0 instead
		// of 2 and 3.
		assertEquals("{\"id\":\"1\",\"name\":null,\"status\":null,\"items\":[{\"sku\":\"s1\",\"qty\":0},{\"sku\":\"s2\",\"qty\":0}]}",
				objectMapper.writeValueAsString(filter.filterResponse("$.items[*].sku", customer("1"))));
		Customer full = customer("1");
		// Both "all" and "$" return the very same object, unfiltered.
		assertSame(full, filter.filterResponse("all", full));
		assertSame(full, filter.filterResponse("$", full));
	}

	@Test
	void filtersEachElementOfAListResponse() throws Exception {
		// A list response is filtered element by element, and each element keeps its own id.
		assertEquals("[{\"id\":\"1\",\"name\":null,\"status\":\"open\",\"items\":[]},"
				+ "{\"id\":\"2\",\"name\":null,\"status\":\"open\",\"items\":[]}]",
				filtered("status", Arrays.asList(customer("1"), customer("2"))));
	}

	@Test
	void missingPathIsSkippedOrFailsAsConfigured() throws Exception {
		String statusOnly = "{\"id\":\"1\",\"name\":null,\"status\":\"open\",\"items\":[]}";
		// While the failing mode is off, a missing path is skipped whether it comes first or last.
		assertEquals(statusOnly, filtered("$.nothere,$.status", customer("1")));
		assertEquals(statusOnly, filtered("$.status,$.nothere", customer("1")));
		// The configuration bean is shared by all tests, so the flag is reset in finally even when
		// the assertion fails.
		configuration.setFailRequestUponPathNotFoundException(true);
		try {
			assertThrows(JsonPathNoPathFoundException.class, () -> filter.filterResponse("$.nothere,$.status", customer("1")));
		} finally {
			configuration.setFailRequestUponPathNotFoundException(false);
		}
	}

	private String filtered(String fields, Object response) throws Exception {
		return objectMapper.writeValueAsString(filter.filterResponse(fields, response));
	}

	private static Customer customer(String id) {
		Customer customer = new Customer();
		customer.setId(id);
		customer.setName("Ann");
		customer.setStatus("open");
		customer.getItems().add(new Item("s1", 2));
		customer.getItems().add(new Item("s2", 3));
		return customer;
	}

	/**
	 * The items list starts empty, so a filtered copy shows [] when items is not selected.
	 */
	public static class Customer {
		private String id;
		private String name;
		private String status;
		private List<Item> items = new ArrayList<>();

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public List<Item> getItems() {
			return items;
		}

		public void setItems(List<Item> items) {
			this.items = items;
		}
	}

	public static class Item {
		private String sku;
		private int qty;

		/**
		 * The public no-argument constructor is what lets the filter create empty Item elements
		 * for the items list.
		 */
		public Item() {
		}

		Item(String sku, int qty) {
			this.sku = sku;
			this.qty = qty;
		}

		public String getSku() {
			return sku;
		}

		public void setSku(String sku) {
			this.sku = sku;
		}

		public int getQty() {
			return qty;
		}

		public void setQty(int qty) {
			this.qty = qty;
		}
	}

}

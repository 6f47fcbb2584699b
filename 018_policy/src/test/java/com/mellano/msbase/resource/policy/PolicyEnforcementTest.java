/*
 * Drives the policy interception from PolicyConfig in a small Spring context whose only policy
 * execution is TestExecution, so each test picks the decision results by setting that bean's
 * fields and then checks what executeBeforeDelegate throws or returns and what
 * executeAfterDelegate leaves in the response. Requests reach the interception through Parameters
 * holding a MultiReadHttpRequestWrapper around a mock request, so a policy can read the body and
 * it can be read again afterwards. The properties disable offPolicy for every operation and
 * testPolicy for getCustomer only, and they name characteristic as the characteristic field with
 * both patch semantics. Each test runs with a user in the security context, and that context is
 * cleared after it.
 */
package com.mellano.msbase.resource.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.mellano.msb.resources.interfaces.policy.IPolicyInterception;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionRequest;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;
import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.policy.config.PolicyConfig;
import com.mellano.msbase.resource.policy.enforcement.filters.IPolicyActionFilters;
import com.mellano.msbase.resource.policy.exceptions.PolicyEnforcementWrapperException;
import com.mellano.msbase.resource.policy.exceptions.PolicyExecutionException;
import com.mellano.msbase.resource.policy.execution.IPolicyExecution;
import com.mellano.msbase.resource.policy.filter.MultiReadHttpRequestFilter;
import com.mellano.msbase.resource.policy.filter.MultiReadHttpRequestWrapper;
import com.mellano.msbase.resource.policy.model.PolicyAction;
import com.mellano.msbase.resource.policy.model.PolicyActionParameter;
import com.mellano.msbase.resource.policy.model.PolicyDecisionResult;
import com.mellano.msbase.resource.policy.model.PolicyRestrictionMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.DelegatingServletInputStream;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * The policy enforcement of 018 through its own configuration, with a policy execution whose decision each test
 * sets.
 */
@SpringBootTest(classes = PolicyEnforcementTest.TestConfig.class, properties = {
		"com.mellano.msbase.policy.characteristic-field-names[0]=characteristic",
		"com.mellano.msbase.policy.characteristic-patch-semantic[0]=byName",
		"com.mellano.msbase.policy.characteristic-patch-semantic[1]=byIndex",
		"com.mellano.msbase.policy.disabled-policies.all-operations[0]=offPolicy",
		"com.mellano.msbase.policy.disabled-policies.operations.getCustomer[0]=testPolicy" })
class PolicyEnforcementTest {

	// The control used by most calls; it is the name TestExecution.getPolicyControl returns, which
	// is how the interception finds that execution.
	private static final String[] CONTROLS = { "testPolicy" };

	@Autowired
	private IPolicyInterception policyInterception;
	// One bean shared by all tests, so each test sets the results it needs and signIn resets the
	// secured value.
	@Autowired
	private TestExecution execution;
	// Mocked so the entity-filter test can verify what the interception hands over; the other
	// tests leave it unstubbed.
	@MockBean
	private IPolicyActionFilters policyActionFilters;

	@BeforeEach
	void signIn() {
		// Without this reset, the object set by the by-index test would be put into the secured
		// object of later requests.
		execution.securedValue = null;
		// A TestingAuthenticationToken gives an authenticated principal without any login step.
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("user", null));
	}

	@AfterEach
	void signOut() {
		SecurityContextHolder.clearContext();
	}

	// A deny on the field $.ssn rejects any PATCH or POST whose body touches ssn, and lets through
	// a body that only touches name.
	@Test
	void fieldDeniedBeforeDelegate() {
		execution.results = List.of(result(action("FieldPermissionPolicy", "deny", "fieldList", "$.ssn")));
		AccessDeniedException denied = assertThrows(AccessDeniedException.class,
				() -> before("patchCustomer", "PATCH", "[{\"op\":\"replace\",\"path\":\"/ssn\",\"value\":\"1\"}]"));
		// The text comes from result, which makes each message the action type followed by is
		// restricted.
		assertEquals("FieldPermissionPolicy is restricted", denied.getMessage());
		// the PATCH is rebuilt as one document per op: a later op touching the field is found too
		assertThrows(AccessDeniedException.class, () -> before("patchCustomer", "PATCH",
				"[{\"op\":\"replace\",\"path\":\"/name\",\"value\":\"Bob\"},{\"op\":\"remove\",\"path\":\"/ssn\"}]"));
		// The one decision result TestExecution returned comes back when nothing is denied.
		assertEquals(1, before("patchCustomer", "PATCH", "[{\"op\":\"replace\",\"path\":\"/name\",\"value\":\"Bob\"}]").size());
		assertThrows(AccessDeniedException.class, () -> before("createCustomer", "POST", "{\"name\":\"a\",\"ssn\":\"1\"}"));
	}

	// A readOnly entity decision rejects each writing method but lets a GET through; getCustomer2
	// is used because testPolicy is disabled for getCustomer.
	@Test
	void readOnlyEntityBeforeDelegate() {
		execution.results = List.of(result(action("EntityPermissionPolicy", "readOnly", null, null)));
		for (String method : new String[] { "PUT", "PATCH", "DELETE", "POST" }) {
			// The method name is the assertion message, so a failure shows which method got
			// through.
			assertThrows(AccessDeniedException.class, () -> before("op", method, "{}"), method);
		}
		assertEquals(1, before("getCustomer2", "GET", null).size());
		// a POST that only reads the entity passes
		policyInterception.executeBeforeDelegate(CONTROLS, Customer.class, "search", true, parameters("POST", "{}"));
	}

	// A deny on the characteristic named secret is checked through a path filter by name and
	// through an index into the list, the two patch semantics set in the properties.
	@Test
	void characteristicDeniedByNameAndByIndex() {
		execution.results = List.of(result(action("CharacteristicPermissionPolicy", "deny", "characteristicList", "secret")));
		assertThrows(AccessDeniedException.class, () -> before("patchCustomer", "PATCH",
				"[{\"op\":\"replace\",\"path\":\"/characteristic?characteristic.name=secret\",\"value\":{\"value\":\"x\"}}]"));
		// by index: the entry the op removes is looked up in the secured object the execution set
		Customer current = new Customer();
		// Index 0 is the open entry and index 1 the secret one, so removing /characteristic/1 must
		// be denied while /characteristic/0 must pass.
		current.characteristic = List.of(Map.of("name", "open", "value", "1"), Map.of("name", "secret", "value", "2"));
		execution.securedValue = current;
		assertThrows(AccessDeniedException.class,
				() -> before("patchCustomer", "PATCH", "[{\"op\":\"remove\",\"path\":\"/characteristic/1\"}]"));
		// No assertion: reaching the next line shows that removing the open entry was allowed.
		before("patchCustomer", "PATCH", "[{\"op\":\"remove\",\"path\":\"/characteristic/0\"}]");
		// The secret entry inside a POST body's characteristic array is denied as well.
		assertThrows(AccessDeniedException.class, () -> before("createCustomer", "POST",
				"{\"characteristic\":[{\"name\":\"secret\",\"value\":\"1\"}]}"));
	}

	// The decision results go straight to executeAfterDelegate, with no before step, and the body
	// must lose ssn and the secret characteristic while name and the open entry stay.
	@Test
	void deniedFieldsRemovedAfterDelegate() {
		List<IPolicyDecisionResult> results = List.of(result(action("FieldPermissionPolicy", "deny", "fieldList", "$.ssn"),
				action("CharacteristicPermissionPolicy", "deny", "characteristicList", "secret")));
		Customer customer = customer("Ann");
		customer.characteristic = List.of(Map.of("name", "secret", "value", "1"), Map.of("name", "open", "value", "2"));
		// after returns the response it was given or another one, so the body is read from the
		// returned entity.
		Customer filtered = (Customer) after(ResponseEntity.ok(customer), results).getBody();
		assertNull(filtered.ssn);
		assertEquals("Ann", filtered.name);
		// Only the open entry is left, so a single matching entry is removed and the list order is
		// kept.
		assertEquals(List.of(Map.of("name", "open", "value", "2")), filtered.characteristic);

		// A list body has each element filtered on its own.
		ResponseEntity<?> list = after(ResponseEntity.ok(List.of(customer("A"), customer("B"))), results);
		((List<?>) list.getBody()).forEach(c -> assertNull(((Customer) c).ssn));
		// non-2xx responses are left as they are
		ResponseEntity<Customer> notFound = ResponseEntity.status(HttpStatus.NOT_FOUND).body(customer("C"));
		// The identity check shows that no new entity is built for a 404.
		assertSame(notFound, after(notFound, results));
	}

	// The entity deny would reject any call that runs a policy, so an empty result list shows that
	// no policy ran.
	@Test
	void policiesDisabledByConfiguration() {
		execution.results = List.of(result(action("EntityPermissionPolicy", "deny", null, null)));
		// offPolicy is disabled for all operations by the properties.
		assertTrue(policyInterception.executeBeforeDelegate(new String[] { "offPolicy" }, Customer.class, "patchCustomer",
				false, parameters("PATCH", "[]")).isEmpty());
		// testPolicy is disabled for getCustomer only.
		assertTrue(before("getCustomer", "GET", null).isEmpty());
		// The same control still runs for getCustomer2 and is denied there.
		assertThrows(AccessDeniedException.class, () -> before("getCustomer2", "GET", null));
	}

	// Checks that a body read by the policy can be read again: through the wrapper
	// MultiReadHttpRequestFilter puts in the chain, through another wrapper that gives a fresh
	// stream each time, and not through a plain request.
	@Test
	void requestBodyReadByPolicyAndAgain() throws Exception {
		String body = "[{\"op\":\"replace\",\"path\":\"/name\",\"value\":\"Bob\"}]";
		MockHttpServletRequest raw = request("PATCH", body);
		MockFilterChain chain = new MockFilterChain();
		// MockFilterChain keeps the request the filter passed on, which is the wrapper read back
		// on the next line.
		new MultiReadHttpRequestFilter().doFilter(raw, new MockHttpServletResponse(), chain);
		HttpServletRequest wrapped = (HttpServletRequest) chain.getRequest();
		// The ssn deny makes the policy read the body; this body only touches name, so the call
		// passes.
		execution.results = List.of(result(action("FieldPermissionPolicy", "deny", "fieldList", "$.ssn")));
		Parameters parameters = new Parameters();
		parameters.setHttpServletRequest(wrapped);
		policyInterception.executeBeforeDelegate(CONTROLS, Customer.class, "patchCustomer", false, parameters);
		// After the policy has read the body, a raw stream and getRequestBody both still give all
		// of it.
		assertEquals(body, StreamUtils.copyToString(wrapped.getInputStream(), StandardCharsets.UTF_8));
		assertEquals(body, MultiReadHttpRequestWrapper.getRequestBody(wrapped));
		// with 004's idempotency config the request carries that part's own re-readable wrapper instead
		String denied = "[{\"op\":\"remove\",\"path\":\"/ssn\"}]";
		// Each getInputStream call returns a new stream over the same bytes, so this wrapper can
		// be read many times without being a MultiReadHttpRequestWrapper.
		HttpServletRequest otherWrapper = new HttpServletRequestWrapper(request("PATCH", denied)) {
			@Override
			public ServletInputStream getInputStream() {
				return new DelegatingServletInputStream(new ByteArrayInputStream(denied.getBytes(StandardCharsets.UTF_8)));
			}
		};
		parameters.setHttpServletRequest(otherWrapper);
		// The denial for removing /ssn shows that the policy read the body through this wrapper.
		assertThrows(AccessDeniedException.class, () -> policyInterception.executeBeforeDelegate(CONTROLS,
				Customer.class, "patchCustomer", false, parameters));
		// The wrapper still gives the whole body after the policy has read it.
		assertEquals(denied, StreamUtils.copyToString(otherWrapper.getInputStream(), StandardCharsets.UTF_8));
		// a plain request gives its body once only
		MockHttpServletRequest plain = request("POST", "{}");
		// The first read drains the mock request's only stream, so the second returns an empty
		// string.
		MultiReadHttpRequestWrapper.getRequestBody(plain);
		assertEquals("", MultiReadHttpRequestWrapper.getRequestBody(plain));
	}

	/** A servlet container with the multi-read filter, where a form body is read into the parameters. */
	@SpringBootConfiguration
	@EnableAutoConfiguration
	@RestController
	static class FormServer {
		/**
		 * As a servlet filter bean it wraps each request to this server before the controller gets
		 * it.
		 */
		@Bean
		Filter multiReadHttpRequestFilter() {
			return new MultiReadHttpRequestFilter();
		}

		/**
		 * name comes from the request parameters, which for a form POST the servlet container
		 * fills from the body.
		 */
		@PostMapping("/forms")
		String form(@RequestParam String name) {
			return "form " + name;
		}
	}

	// Posts a URL-encoded form to a real embedded server: the reply form Ann shows that the
	// parameter still reached the controller after the filter read the body.
	@Test
	void formParametersPassTheMultiReadFilter() {
		// server.port=0 takes a free port; try-with-resources stops the server when the test ends.
		try (ConfigurableApplicationContext server = new SpringApplicationBuilder(FormServer.class).properties("server.port=0").run()) {
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
			// local.server.port holds the port the server actually bound.
			String port = server.getEnvironment().getProperty("local.server.port");
			assertEquals("form Ann", new RestTemplate().postForObject("http://localhost:" + port + "/forms",
					new HttpEntity<>("name=Ann", headers), String.class));
		}
	}

	// A repeated control gives one decision result, not two, and a control with no matching
	// execution fails with a PolicyEnforcementWrapperException whose cause is a
	// PolicyExecutionException.
	@Test
	void duplicateAndMissingControls() {
		execution.results = List.of(result(action("FieldPermissionPolicy", "deny", "fieldList", "$.ssn")));
		assertEquals(1, policyInterception.executeBeforeDelegate(new String[] { "testPolicy", "testPolicy" },
				Customer.class, "getCustomer2", false, parameters("GET", null)).size());
		PolicyEnforcementWrapperException failed = assertThrows(PolicyEnforcementWrapperException.class,
				() -> policyInterception.executeBeforeDelegate(new String[] { "nobodysPolicy" }, Customer.class, "op",
						false, parameters("GET", null)));
		assertInstanceOf(PolicyExecutionException.class, failed.getCause());
	}

	// An EntityFilterPolicy action must become one pre-filter with name segment and value gold,
	// handed over with the call's own Parameters, and after the delegate the response must be
	// passed to filterResponseEntity.
	@Test
	void entityFilterHandedToServiceFilters() {
		List<IPolicyDecisionResult> results = List.of(result(PolicyAction.builder().type("EntityFilterPolicy").messageId("m")
				.parameter(parameter("filterName", "segment")).parameter(parameter("filterValue", "gold")).build()));
		execution.results = results;
		Parameters parameters = parameters("GET", null);
		policyInterception.executeBeforeDelegate(CONTROLS, Customer.class, "getCustomer2", false, parameters);
		// same() checks identity: the Parameters object of this call, not just an equal one.
		verify(policyActionFilters).appendPolicyPreFilter(argThat(f -> f.size() == 1
				&& "segment".equals(f.get(0).getFilterName()) && "gold".equals(f.get(0).getFilterValue())), same(parameters));
		ResponseEntity<Customer> response = ResponseEntity.ok(customer("A"));
		after(response, results);
		// times(1): exactly one call for this one after-delegate step.
		verify(policyActionFilters, times(1)).filterResponseEntity(same(response), any());
	}

	// Runs the before step with testPolicy and false as the fourth argument; the read-only POST in
	// readOnlyEntityBeforeDelegate passes true instead.
	private List<IPolicyDecisionResult> before(String operationId, String method, String body) {
		return policyInterception.executeBeforeDelegate(CONTROLS, Customer.class, operationId, false,
				parameters(method, body));
	}

	// Runs the after step with a GET request that has no body, since only the response and results
	// matter there.
	private ResponseEntity<?> after(ResponseEntity<?> response, List<IPolicyDecisionResult> results) {
		return policyInterception.executeAfterDelegate(response, Customer.class, results, parameters("GET", null));
	}

	// Wraps the mock request as the filter would, so a policy can read the body and leave it
	// readable.
	private static Parameters parameters(String method, String body) {
		Parameters parameters = new Parameters();
		try {
			parameters.setHttpServletRequest(new MultiReadHttpRequestWrapper(request(method, body)));
		} catch (IOException e) {
			// The wrapper reads the body when it is built and declares IOException; this becomes
			// an unchecked exception so callers and lambdas need no throws clause.
			throw new IllegalStateException(e);
		}
		return parameters;
	}

	private static MockHttpServletRequest request(String method, String body) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/customers/1");
		// A null body leaves the mock request with no content, as the GET calls need.
		if (body != null) {
			request.setContent(body.getBytes(StandardCharsets.UTF_8));
		}
		return request;
	}

	private static PolicyActionParameter parameter(String name, String value) {
		// Each parameter holds its value as a one-element list.
		return PolicyActionParameter.builder().name(name).value(List.of(value)).build();
	}

	// The message id is the type, and the userAccess and list parameters are added only when not
	// null, so the entity policies can pass null for the list.
	private static PolicyAction action(String type, String userAccess, String listName, String listValue) {
		PolicyAction.PolicyActionBuilder action = PolicyAction.builder().type(type).messageId(type);
		if (userAccess != null) {
			action.parameter(parameter("userAccess", userAccess));
		}
		if (listName != null) {
			action.parameter(parameter(listName, listValue));
		}
		return action.build();
	}

	private static PolicyDecisionResult result(PolicyAction... actions) {
		// All actions go into one result with policy id p, each with a restriction message keyed
		// by its message id; the denial tests assert that message text.
		PolicyDecisionResult.PolicyDecisionResultBuilder result = PolicyDecisionResult.builder().policyId("p");
		for (PolicyAction action : actions) {
			result.action(action).message(action.getMessageId(), PolicyRestrictionMessage.builder()
					.id(action.getMessageId()).messageText(action.getType() + " is restricted").build());
		}
		return result.build();
	}

	private static Customer customer(String name) {
		Customer customer = new Customer();
		customer.name = name;
		// ssn is set on each customer so the after-step tests can see it removed.
		customer.ssn = "123";
		return customer;
	}

	public static class Customer {
		public String name;
		public String ssn;
		/**
		 * Starts as an empty list rather than null.
		 */
		public List<Map<String, String>> characteristic = new ArrayList<>();
	}

	/** The decision each test sets; it also sets the secured object's value when one is given. */
	static class TestExecution implements IPolicyExecution {
		/**
		 * Empty until a test sets it, so the execution then returns no decisions.
		 */
		List<IPolicyDecisionResult> results = List.of();
		/**
		 * Null unless a test sets it; signIn resets it before each test.
		 */
		Object securedValue;

		@Override
		public List<IPolicyDecisionResult> execute(IPolicyDecisionRequest request, Parameters parameters) {
			// Sets the value on each request's secured object, null included, so the interception
			// can look up entries by index.
			request.getSecuredObject().setValue(securedValue);
			return results;
		}

		@Override
		public String getPolicyControl() {
			// The control name CONTROLS and the disabled-policy properties refer to.
			return "testPolicy";
		}
	}

	// Holds only the policy configuration, Jackson and the test execution;
	// EnableConfigurationProperties binds the policy properties given in the test annotation.
	@Configuration
	@EnableConfigurationProperties
	@Import({ PolicyConfig.class, JacksonAutoConfiguration.class })
	static class TestConfig {
		@Bean
		TestExecution testExecution() {
			return new TestExecution();
		}
	}
}

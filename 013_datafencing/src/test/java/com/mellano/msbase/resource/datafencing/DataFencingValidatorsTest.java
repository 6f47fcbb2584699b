/*
 * Tests the data fencing beans of DataFencingConfig by building a new application context for each
 * run and calling the validators directly with small handler classes. Before it calls a bean, a
 * test binds a mock request whose Authorization header holds an unsigned JWT with the wanted
 * claims, and unbind clears that request after every test. Handlers name their resource with
 * String as the entity class. A bean post-processor registers BY_ID under String.class in the
 * retriever map, so in these tests a resource id and its customer id are the same string.
 */
package com.mellano.msbase.resource.datafencing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.datafencing.fetching.CustomerDtoInputContext;
import com.mellano.msbase.resource.datafencing.fetching.IRetrieveCustomer;
import com.mellano.msbase.resource.datafencing.fetching.IRetrieveCustomerFromDto;
import com.mellano.msbase.resource.datafencing.fetching.IRetrieveCustomerFromResource;
import com.mellano.msbase.resource.datafencing.handler.IDataFencingHandler;
import com.mellano.msbase.resource.datafencing.handler.IGetDataFencingHandler;
import com.mellano.msbase.resource.datafencing.handler.IRelatedPartyHandler;
import com.mellano.msbase.resource.datafencing.validation.IAnonymousValidator;
import com.mellano.msbase.resource.datafencing.validation.IAssistedChannelValidator;
import com.mellano.msbase.resource.datafencing.validation.ICsrVerification;
import com.mellano.msbase.resource.datafencing.validation.ICustomCustomerValidator;
import com.mellano.msbase.resource.datafencing.validation.ICustomValidators;
import com.mellano.msbase.resource.datafencing.validation.ICustomerValidator;
import com.mellano.msbase.resource.datafencing.validation.IDataFencing;
import com.mellano.msbase.resource.datafencing.validation.IInternalVerification;
import com.mellano.msbase.resource.datafencing.validation.IValidation;
import com.mellano.msbase.resource.datafencing.validation.exception.DataFencingInvalidCustomerException;
import com.mellano.stubs.signin.JwtSignInStandIn;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The validators, verifications and helper of DataFencingConfig, with the caller's claims read from a bearer
 * token by the sign-in stand-in. Resources are "r<customerId>" strings; ids given to the map retriever are
 * customer ids.
 */
class DataFencingValidatorsTest {

	/**
	 * One empty Parameters shared by every call; the handlers here never read it.
	 */
	static final Parameters PARAMS = new Parameters();

	/** Single-resource handler: the resource id is fixed per instance. */
	static class Handler implements IDataFencingHandler<Parameters> {
		/**
		 * Resource id put into the input context; String.class goes with it as the entity class,
		 * which is the key BY_ID is registered under.
		 */
		final String id;
		/**
		 * Null by default, and then the validator finds BY_ID in the retriever map;
		 * customerValidatorUsesHandlerRetrieverBeforeMap sets it to show that a handler's own
		 * retriever is preferred.
		 */
		IRetrieveCustomer own;
		Handler(String id) { this.id = id; }
		/**
		 * The parameters are ignored, so one handler answers the same way for every request.
		 */
		public CustomerDtoInputContext getCustomerInputContext(Parameters p) { return new CustomerDtoInputContext(id, String.class); }
		public IRetrieveCustomer getRetrieveCustomer() { return own; }
	}

	/**
	 * Handler for list responses: it names no single resource, and the customer is read from each
	 * element of the response body instead.
	 */
	static class ListHandler implements IGetDataFencingHandler<Parameters> {
		/**
		 * True makes validate throw when it meets a foreign element; false makes it drop that
		 * element from the body.
		 */
		final boolean throwOnInvalid;
		ListHandler(boolean throwOnInvalid) { this.throwOnInvalid = throwOnInvalid; }
		/**
		 * A null id, because there is no single resource to load before the call.
		 */
		public CustomerDtoInputContext getCustomerInputContext(Parameters p) { return new CustomerDtoInputContext(null, String.class); }
		/**
		 * Drops the leading character of a resource, so "r7" belongs to customer "7".
		 */
		public IRetrieveCustomer getRetrieveCustomer() { return (IRetrieveCustomerFromResource<String>) r -> r.substring(1); }
		public Boolean onInvalidCustomerThrowException() { return throwOnInvalid; }
	}

	/**
	 * Related-party handler that reports a login; the resource id is handled as in Handler, and
	 * the login's customer is loginCustomer.
	 */
	static class LoginHandler extends Handler implements IRelatedPartyHandler<Parameters> {
		final String loginCustomer;
		LoginHandler(String id, String loginCustomer) { super(id); this.loginCustomer = loginCustomer; }
		public String getCustomerId(Parameters p) { return loginCustomer; }
		public Boolean isLogin(Parameters p) { return true; }
	}

	/** Retrieves a customer id from the id itself, as a host's DTO retriever would after loading it. */
	static final IRetrieveCustomerFromDto<String> BY_ID = new IRetrieveCustomerFromDto<>() {
		// The loaded DTO is itself the customer id, with or without the anonymous flag.
		public String getCustomerIdFromDto(String dto, boolean anonymous) { return dto; }
		// Loading returns the id unchanged, so resource "42" resolves to customer "42".
		public String retrieveDto(String id) { return id; }
	};

	/**
	 * The properties name the on-behalf claim "onBehalf", set the internal role to "INTERNAL" and
	 * give "anon-" as the prefix of anonymous token subjects; the initializer adds the
	 * post-processor before any bean is created.
	 */
	private final ApplicationContextRunner runner = new ApplicationContextRunner()
			.withUserConfiguration(DataFencingConfig.class, JwtSignInStandIn.class)
			.withPropertyValues("datafencing.common.on-behalf-claim=onBehalf", "datafencing.common.internal-role-name=INTERNAL",
					"datafencing.token.id.prefix.anonymous-id-token-prefix=anon-")
			.withInitializer(context -> context.getBeanFactory().addBeanPostProcessor(new org.springframework.beans.factory.config.BeanPostProcessor() {
				@SuppressWarnings("unchecked")
				public Object postProcessAfterInitialization(Object bean, String name) {
					// The map bean is found by its registered name and changed in place, so it has
					// to be a mutable map.
					if (IDataFencingConsts.RETRIEVE_CUSTOMER_MAP_BEAN_NAME.equals(name)) {
						((Map<Class<?>, IRetrieveCustomer<?>>) bean).put(String.class, BY_ID);
					}
					// Every bean, the map included, is returned as the same instance.
					return bean;
				}
			}));

	/** Binds a request carrying a bearer token with the given claims (pairs) and optional Mellano-Client-Id. */
	static void caller(String clientIdHeader, Object... claims) {
		// Claims come in name, value pairs: even positions are names and odd positions are values,
		// so an odd count fails on the last name.
		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
		for (int i = 0; i < claims.length; i += 2) {
			builder.claim((String) claims[i], claims[i + 1]);
		}
		MockHttpServletRequest request = new MockHttpServletRequest();
		// PlainJWT builds an unsigned token, whose serialized form is header and payload with an
		// empty signature part.
		request.addHeader("Authorization", "Bearer " + new PlainJWT(builder.build()).serialize());
		if (clientIdHeader != null) {
			request.addHeader("Mellano-Client-Id", clientIdHeader);
		}
		// Binds the request to the current thread and replaces any earlier caller, so one test can
		// switch callers between assertions.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}

	@AfterEach
	void unbind() {
		// Without this, the last caller's request would stay bound to the thread for later tests.
		RequestContextHolder.resetRequestAttributes();
	}

	@Test
	void csrAndInternalDetection() {
		// With roles configured, AGENT matches the CSR,AGENT list even on channel "web".
		runner.withPropertyValues("datafencing.csr.csr-roles=CSR,AGENT", "datafencing.sales.channel.assisted-channels=shop")
				.run(context -> {
					ICsrVerification csr = context.getBean(ICsrVerification.class);
					caller(null, "roles", List.of("AGENT"), "salesChannel", "web");
					assertThat(csr.isCsr()).isTrue();
					caller(null, "roles", List.of("USER"), "salesChannel", "shop");
					assertThat(csr.isCsr()).isFalse(); // roles configured: the channel is not asked
				});
		// No CSR roles here, so the sales channel decides who is a CSR.
		runner.withPropertyValues("datafencing.sales.channel.assisted-channels=shop").run(context -> {
			ICsrVerification csr = context.getBean(ICsrVerification.class);
			IInternalVerification internal = context.getBean(IInternalVerification.class);
			// "SHOP" matches the configured "shop", so the channel comparison ignores case; the
			// onBehalf claim, given as the string "true", makes the caller an assisted user.
			caller(null, "salesChannel", "SHOP", "onBehalf", "true");
			assertThat(csr.isCsr()).isTrue();
			assertThat(csr.isAssistedUser()).isTrue();
			assertThat(internal.isInternal()).isFalse();
			// Channel "web" is not assisted, so the caller is not a CSR; the INTERNAL role,
			// configured as the internal role name, makes the caller internal.
			caller(null, "salesChannel", "web", "roles", List.of("INTERNAL"));
			assertThat(csr.isCsr()).isFalse();
			assertThat(internal.isInternal()).isTrue();
			caller(null, "internal", false, "roles", List.of("INTERNAL"));
			assertThat(internal.isInternal()).isFalse(); // an explicit claim wins over the role
		});
	}

	@Test
	void customerValidatorUsesHandlerRetrieverBeforeMap() {
		runner.run(context -> {
			ICustomerValidator validator = context.getBean(ICustomerValidator.class);
			// The caller's token carries customer "42".
			caller(null, "customerId", "42");
			Handler own = new Handler("42");
			// With no handler retriever, BY_ID maps resource "42" to customer "42", which equals
			// the caller's customer.
			assertThatCode(() -> validator.validate(PARAMS, own, null)).doesNotThrowAnyException();
			// Resource "7" resolves to customer "7", which does not match "42".
			assertThatThrownBy(() -> validator.validate(PARAMS, new Handler("7"), null))
					.isInstanceOf(DataFencingInvalidCustomerException.class);
			// This retriever reports customer "7" for resource "42", and the refusal that follows
			// shows it is used before the map.
			own.own = (IRetrieveCustomerFromDto<String>) new IRetrieveCustomerFromDto<String>() {
				public String getCustomerIdFromDto(String dto, boolean anonymous) { return "7"; }
				public String retrieveDto(String id) { return id; }
			};
			assertThatThrownBy(() -> validator.validate(PARAMS, own, null))
					.isInstanceOf(DataFencingInvalidCustomerException.class);
			// A token without a customerId claim is refused before any resource is looked at.
			caller(null, "sub", "someone");
			assertThatThrownBy(() -> validator.validate(PARAMS, new Handler("42"), null))
					.hasMessage("Context customer ID cannot be empty");
		});
	}

	@Test
	void listIsFilteredOrRefused() {
		runner.run(context -> {
			ICustomerValidator validator = context.getBean(ICustomerValidator.class);
			caller(null, "customerId", "42");
			// A mutable list that holds "r42" twice, to show that duplicates are kept when the
			// list is filtered.
			ResponseEntity<List<String>> response = ResponseEntity.ok(new ArrayList<>(List.of("r42", "r7", "r42")));
			// A list handler is not checked before the call; the check runs on the response body
			// in validate.
			assertThat(validator.beforeExecution(PARAMS, new ListHandler(false))).isFalse();
			// "r7" belongs to customer 7 and is removed; both "r42" stay, in their order.
			assertThat(validator.validate(PARAMS, new ListHandler(false), response).getBody()).isEqualTo(List.of("r42", "r42"));
			// A LinkedList body is filtered too.
			assertThat(validator.validate(PARAMS, new ListHandler(false), ResponseEntity.ok(new LinkedList<>(List.of("r42", "r7"))))
					.getBody()).isEqualTo(List.of("r42"));
			// A single body that belongs to another customer is not filtered but removed, leaving
			// a response without a body.
			assertThat(validator.validate(PARAMS, new ListHandler(false), ResponseEntity.ok("r7")).hasBody()).isFalse();
			// With throwOnInvalid true, one foreign element refuses the whole list.
			assertThatThrownBy(() -> validator.validate(PARAMS, new ListHandler(true),
					ResponseEntity.ok(new ArrayList<>(List.of("r42", "r7"))))).isInstanceOf(DataFencingInvalidCustomerException.class);
		});
	}

	@Test
	void anonymousTokenAndAnonymousLogin() {
		runner.run(context -> {
			IAnonymousValidator validator = context.getBean(IAnonymousValidator.class);
			// The configured "anon-" prefix is taken off the subject, so the anonymous caller is
			// "42"; resource "42" passes and "7" is refused.
			caller(null, "anonymous", "true", "sub", "anon-42");
			assertThat(validator.shouldValidate(PARAMS, new Handler("42"))).isTrue();
			assertThatCode(() -> validator.validate(PARAMS, new Handler("42"), null)).doesNotThrowAnyException();
			assertThatThrownBy(() -> validator.validate(PARAMS, new Handler("7"), null))
					.isInstanceOf(DataFencingInvalidCustomerException.class);
			// a login: the resource belongs to the header's anonymous id, the login to the token's customer
			caller("c1", "customerId", "42");
			// Resource "c1" matches the Mellano-Client-Id header "c1", and the login customer "42"
			// matches the token's customerId.
			assertThatCode(() -> validator.validate(PARAMS, new LoginHandler("c1", "42"), null)).doesNotThrowAnyException();
			// Resource "c2" does not match the header "c1".
			assertThatThrownBy(() -> validator.validate(PARAMS, new LoginHandler("c2", "42"), null))
					.isInstanceOf(DataFencingInvalidCustomerException.class);
			// Login customer "7" does not match the token's "42".
			assertThatThrownBy(() -> validator.validate(PARAMS, new LoginHandler("c1", "7"), null))
					.isInstanceOf(DataFencingInvalidCustomerException.class);
			// without the header a login handler is not an anonymous login
			caller(null, "customerId", "42");
			// The anonymous validator then lets even a mismatched resource and login customer
			// through.
			assertThatCode(() -> validator.validate(PARAMS, new LoginHandler("c2", "7"), null)).doesNotThrowAnyException();
		});
	}

	@Test
	void assistedChannelChecksOnlyOnBehalf() {
		runner.withPropertyValues("datafencing.csr.csr-roles=CSR").run(context -> {
			IAssistedChannelValidator assisted = context.getBean(IAssistedChannelValidator.class);
			ICustomerValidator customer = context.getBean(ICustomerValidator.class);
			// A CSR acting on behalf (this time a boolean claim) with customer "42": the customer
			// validator steps aside and the assisted validator checks the resource.
			caller(null, "roles", List.of("CSR"), "onBehalf", true, "customerId", "42");
			assertThat(customer.shouldValidate(PARAMS, new Handler("7"))).isFalse();
			assertThat(assisted.shouldValidate(PARAMS, new Handler("7"))).isTrue();
			// Resource "7" is not the customer the CSR acts for, so it is refused.
			assertThatThrownBy(() -> assisted.validate(PARAMS, new Handler("7"), null))
					.isInstanceOf(DataFencingInvalidCustomerException.class);
			caller(null, "roles", List.of("CSR"), "customerId", "42");
			// Without the onBehalf claim, the assisted validator does not check at all.
			assertThat(assisted.shouldValidate(PARAMS, new Handler("7"))).isFalse();
		});
	}

	@Test
	void customValidatorsAndHooks() {
		// Validator that always applies and always refuses with the message "custom".
		IValidation refuseAll = new IValidation() {
			public Boolean shouldValidate(Parameters p, IDataFencingHandler h) { return true; }
			public ResponseEntity validate(Parameters p, IDataFencingHandler h, ResponseEntity r) { throw new DataFencingInvalidCustomerException("custom", null); }
			public Boolean beforeExecution(Parameters p, IDataFencingHandler h) { return true; }
		};
		// With the custom-validators flag, the "DataFencingList" bean holds exactly the list of
		// the ICustomValidators bean, and no default validators.
		runner.withPropertyValues("datafencing.extensions.custom-validators=true")
				.withBean(ICustomValidators.class, () -> () -> List.of(refuseAll))
				.run(context -> assertThat(context.getBean("DataFencingList", IDataFencing.class).getValidators()).containsExactly(refuseAll));
		// a host bean with its own validators does not confuse the aspect's default list
		runner.withBean("ownValidators", IDataFencing.class, () -> () -> List.of(refuseAll))
				.run(context -> assertThat(context).hasNotFailed());
		// the customer hook alone hands over only the customer validator
		runner.withPropertyValues("datafencing.extensions.customer-validator-hook=true")
				.withBean(ICustomCustomerValidator.class, () -> new ICustomCustomerValidator() {
					// Delegates, so this hook always asks to validate.
					public Boolean shouldValidate(Parameters p, IDataFencingHandler h) { return refuseAll.shouldValidate(p, h); }
					public ResponseEntity validate(Parameters p, IDataFencingHandler h, ResponseEntity r) { return refuseAll.validate(p, h, r); }
					// False, so the check is left until after the call; the customer validator
					// bean reports the same at 307.
					public Boolean beforeExecution(Parameters p, IDataFencingHandler h) { return false; }
				})
				.run(context -> {
					// Customer "42" would pass the default check, so the "custom" refusal at 308
					// comes from the hook.
					caller(null, "customerId", "42");
					assertThat(context.getBean(ICustomerValidator.class).beforeExecution(PARAMS, new Handler("42"))).isFalse();
					assertThatThrownBy(() -> context.getBean(ICustomerValidator.class).validate(PARAMS, new Handler("42"), null))
							.hasMessage("custom");
					// The anonymous validator still reports true here.
					assertThat(context.getBean(IAnonymousValidator.class).shouldValidate(PARAMS, new Handler("42"))).isTrue();
					// The assisted validator reports false, which refuseAll never would, so it
					// keeps its own logic and the hook replaces only the customer validator.
					assertThat(context.getBean(IAssistedChannelValidator.class).shouldValidate(PARAMS, new Handler("42"))).isFalse();
				});
	}
}

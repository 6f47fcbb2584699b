package com.mellano.msbase.resource.datafencing.validation.impl;

import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.datafencing.fetching.CustomerResourceInputContext;
import com.mellano.msbase.resource.datafencing.fetching.IRetrieveCustomer;
import com.mellano.msbase.resource.datafencing.handler.IDataFencingHandler;
import com.mellano.msbase.resource.datafencing.handler.IGetDataFencingHandler;
import com.mellano.msbase.resource.datafencing.helper.IAnonymousInformation;
import com.mellano.msbase.resource.datafencing.validation.IAnonymousContext;
import com.mellano.msbase.resource.datafencing.validation.ICsrVerification;
import com.mellano.msbase.resource.datafencing.validation.IInternalVerification;
import com.mellano.msbase.resource.datafencing.validation.IRetrieveCustomerInformation;
import com.mellano.msbase.resource.datafencing.validation.exception.DataFencingInvalidCustomerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * This is a helper class containing all logic that need to be shared with customer validator class.
 */
public class CustomerValidatorHelper {

	/**
	 * The second placeholder receives null when the customer set is empty, so the message then
	 * reads "... resource of customer ID null".
	 */
	private static final String CONTEXT_MESSAGE = "Context customer ID %s cannot access resource of customer ID %s";

	@Inject
	protected IRetrieveCustomerInformation customerInformation;

	@Inject
	protected IAnonymousInformation anonymousInformation;

	@Inject
	protected ICsrVerification csrVerification;

	@Inject
	protected IInternalVerification internalVerification;

	/**
	 * Map of entity class to IRetrieveCustomer instance
	 */
	@Inject
	protected Map<Class, IRetrieveCustomer> retrieveCustomerMap;


	/**
	 * Used to validate a single customer
	 *
	 * @param resourceCustomerId
	 * @param anonymousContext
	 * @param dataFencingHandler
	 */
	public void validateCustomer(String resourceCustomerId, IAnonymousContext anonymousContext,
			IDataFencingHandler dataFencingHandler) {
		// The token customer ID is the anonymous ID for anonymous contexts, otherwise the customer
		// ID from the caller's claims.
		String tokenCustomerId = retrieveCustomerId(anonymousContext);
		compareCustomers(anonymousContext, resourceCustomerId, tokenCustomerId, dataFencingHandler);
	}

	/**
	 * Used to validate a single customer
	 *
	 * @param resourceCustomerId
	 * @param anonymousContext
	 */
	public void validateCustomer(String resourceCustomerId, IAnonymousContext anonymousContext) {
		String tokenCustomerId = retrieveCustomerId(anonymousContext);
		compareCustomers(anonymousContext, resourceCustomerId, tokenCustomerId);
	}

	/**
	 * Used to validate only customers within <B>customerIds</B> list against token customer id.<br>
	 * This method will throw ex when a token customerId mismatch is found.
	 *
	 * @param customerIds
	 * @param anonymousContext
	 * @throws DataFencingInvalidCustomerException when the context is not anonymous and <B>customerIds</B> list is empty
	 * @throws DataFencingInvalidCustomerException when token customerId mismatch found
	 */
	public void validateCustomers(Set<String> customerIds, IAnonymousContext anonymousContext) {
		String tokenCustomerId = retrieveCustomerId(anonymousContext);
		// An empty set is rejected only for non-anonymous contexts. For an anonymous context an
		// empty set passes with no comparison at all.
		if (!anonymousContext.getAnonymous() && CollectionUtils.isEmpty(customerIds)) {
			throw new DataFencingInvalidCustomerException(String.format(CONTEXT_MESSAGE, tokenCustomerId, null),
					null);
		}
		// The first mismatching ID throws and ends the loop, so the remaining IDs are not checked.
		customerIds.forEach(customerId -> this.compareCustomers(anonymousContext, customerId, tokenCustomerId));
	}

	/**
	 * Used to validate each customerId within <B>customerIds</B> list against token customer id.<br>
	 * Depending on the <b>getDataFencingHandler.onInvalidCustomerThrowException()</b> setting, a mismatch
	 * either throws or is collected.
	 * The method will return all the invalid customers.
	 *
	 * @param customerIds
	 * @param getDataFencingHandler
	 * @param anonymousContext
	 * @return list of customer ids which doesn't match the customer id from context.
	 * @throws DataFencingInvalidCustomerException when <b>getDataFencingHandler.failOnEmptyCustomer()</b>
	 *                                             is set to true and <B>customerIds</B>  list is empty
	 * @throws DataFencingInvalidCustomerException when <b>getDataFencingHandler.onInvalidCustomerThrowException()</b>
	 *                                             is set to true and token customerId mismatch found - exception will be thrown by the
	 *                                             method
	 */
	public List<String> validateCustomers(Set<String> customerIds, IGetDataFencingHandler getDataFencingHandler,
			IAnonymousContext anonymousContext) {
		String tokenCustomerId = retrieveCustomerId(anonymousContext);
		// An empty set is rejected only when the context is not anonymous and the handler asks for
		// it. Otherwise an empty set returns an empty list, or null in throwing mode.
		if (!anonymousContext.getAnonymous() && getDataFencingHandler.failOnEmptyCustomer()
				&& CollectionUtils.isEmpty(customerIds)) {
			throw new DataFencingInvalidCustomerException(String.format(CONTEXT_MESSAGE, tokenCustomerId, null),
					null);
		}
		// In throwing mode the result is null rather than an empty list. The add below is reached
		// only when the handler answers false, so this relies on the handler giving the same
		// answer on every call.
		List<String> wrongCustomerIds =
				getDataFencingHandler.onInvalidCustomerThrowException() ? null : new ArrayList<>();
		customerIds.forEach(customerId -> {
			try {
				this.compareCustomers(anonymousContext, customerId, tokenCustomerId);
			} catch (DataFencingInvalidCustomerException e) {
				// The handler is asked again on each mismatch, not once up front.
				if (getDataFencingHandler.onInvalidCustomerThrowException()) {
					throw e;
				}
				wrongCustomerIds.add(customerId);
			}
		});
		return wrongCustomerIds;
	}


	/**
	 * Used to validate resource calls.<br>
	 * This method will throw ex when token customerId mismatch found
	 *
	 * @param anonymousContext
	 * @param resourceCustomerId
	 * @param tokenCustomerId
	 * @param dataFencingHandler
	 * @throws DataFencingInvalidCustomerException when <b>failOnEmptyCustomer</b> is set to true and <B>resourceCustomerId</B> is empty
	 * @throws DataFencingInvalidCustomerException when the context is not anonymous and tokenCustomerId is empty
	 * @throws DataFencingInvalidCustomerException when resourceCustomerId doesn't match tokenCustomerId
	 */
	public void compareCustomers(IAnonymousContext anonymousContext, String resourceCustomerId,
			String tokenCustomerId, IDataFencingHandler dataFencingHandler) {
		// a non-anonymous request must carry a customer ID in its context
		if (!anonymousContext.getAnonymous() && StringUtils.isEmpty(tokenCustomerId)) {
			throw new DataFencingInvalidCustomerException("Context customer ID cannot be empty",
					tokenCustomerId);
		}

		// if the tokenCustomerId is the same of resourceCustomerId and
		// exception should not be thrown in case when resourceCustomerId is empty,
		// then data fencing succeeded
		if (tokenCustomerId.equals(resourceCustomerId) && (!StringUtils.isEmpty(resourceCustomerId)
				|| !dataFencingHandler.failOnEmptyCustomer())) {
			// For example, token "42" and resource "42" pass. Token "" and resource "" pass only
			// when failOnEmptyCustomer() is false. Token "42" and resource "7" always fail.
			return;
		}

		// data fencing failed
		throw new DataFencingInvalidCustomerException(String.format(CONTEXT_MESSAGE, tokenCustomerId, resourceCustomerId),
				resourceCustomerId);

	}


	/**
	 * Used to compare the resourceCustomerId to tokenCustomerId
	 *
	 * @param anonymousContext
	 * @param resourceCustomerId
	 * @param tokenCustomerId
	 * @throws DataFencingInvalidCustomerException when the context is not anonymous and tokenCustomerId is empty
	 * @throws DataFencingInvalidCustomerException when resourceCustomerId doesn't match tokenCustomerId
	 */
	public void compareCustomers(IAnonymousContext anonymousContext, String resourceCustomerId,
			String tokenCustomerId) {
		// a non-anonymous request must carry a customer ID in its context
		if (!anonymousContext.getAnonymous() && StringUtils.isEmpty(tokenCustomerId)) {
			throw new DataFencingInvalidCustomerException("Context customer ID cannot be empty",
					tokenCustomerId);
		}

		// data fencing failed
		if (!tokenCustomerId.equals(resourceCustomerId)) {
			// String.equals is exact and case-sensitive, so "abc" and "ABC" mismatch, and a null
			// resource ID never matches.
			throw new DataFencingInvalidCustomerException(String.format(CONTEXT_MESSAGE, tokenCustomerId, resourceCustomerId),
					resourceCustomerId);
		}
	}


	/**
	 * Both anonymous-ID lookups happen before the anonymity check, so one of them runs even for
	 * non-anonymous contexts and its result is discarded.
	 */
	protected String retrieveCustomerId(IAnonymousContext anonymousContext) {
		String anonFromHeader = anonymousContext.getFromHeader() ? anonymousInformation
				.anonymousIdFromHeader() :
				anonymousInformation.anonymousId();
		return anonymousContext.getAnonymous() ? anonFromHeader
				: customerInformation.getCustomerId();
	}

	protected IRetrieveCustomer retrieveCustomerService(Class<?> entityClass) {
		// Returns null both when no map is injected or it is empty, and when the entity class has
		// no registered retriever.
		return !CollectionUtils.isEmpty(retrieveCustomerMap) ? retrieveCustomerMap.get(entityClass) : null;
	}


	/**
	 * Validates the customers of the response items and removes the items of invalid customers
	 * from the response body.
	 */
	protected ResponseEntity executeAfterDelegate(ResponseEntity responseEntity,
			IDataFencingHandler dataFencingHandler) {
		if (responseEntity != null && responseEntity.hasBody()) {
			Object responseBody = responseEntity.getBody();
			List responseItems;
			// Only a List body is treated as a list of items. Any other body is validated as a
			// single item.
			if (responseBody instanceof List) {
				responseItems = (List) responseBody;
			} else {
				responseItems = Collections.singletonList(responseBody);
			}
			if (!CollectionUtils.isEmpty(responseItems)) {
				// The retriever is chosen from the first item's class, so every item is assumed to
				// be of that type.
				IRetrieveCustomer retrieveCustomer = retrieveCustomerService(dataFencingHandler,
						responseItems.get(0).getClass());
				if (retrieveCustomer != null) {
					// The handler used here must also implement IGetDataFencingHandler, or the
					// cast throws.
					Set<String> customerIds = ((IGetDataFencingHandler) dataFencingHandler)
							.getCustomerIds(responseItems, retrieveCustomer);

					List<String> invalidCustomerIds = validateCustomers(customerIds,
							(IGetDataFencingHandler) dataFencingHandler,
							new AnonymousContext(anonymousInformation.isAnonymous()));
					if (!CollectionUtils.isEmpty(invalidCustomerIds)) {
						if (!(responseBody instanceof List)) {
							return ResponseEntity.status(responseEntity.getStatusCode())
									.headers(responseEntity.getHeaders()).build();
						}
						// Items are removed from the body in place, so the entity returned below
						// carries the filtered body.
						filterResponseEntity(responseEntity, retrieveCustomer, invalidCustomerIds);
					}
				}
			}
		}

		return responseEntity;
	}


	/**
	 * Validates the customer taken from the request parameters before the call is delegated.
	 */
	protected void executeBeforeDelegate(IDataFencingHandler dataFencingHandler,
			Parameters parameters) {


		// The handler's own retriever takes precedence over the entity-class map.
		IRetrieveCustomer retrieveCustomer = retrieveCustomerService(dataFencingHandler,
				dataFencingHandler.getCustomerInputContext(parameters).retrieveEntityClass());


		String customerIdResult = dataFencingHandler
				.getCustomerIdFromParams(parameters, retrieveCustomer);
		// A mismatch throws here, before the call is delegated.
		validateCustomer(customerIdResult, new AnonymousContext(anonymousInformation.isAnonymous()),
				dataFencingHandler);

	}

	protected IRetrieveCustomer retrieveCustomerService(IDataFencingHandler<?> dataFencingHandler,
			Class<?> entityClass) {
		return dataFencingHandler.getRetrieveCustomer() != null ?
				dataFencingHandler.getRetrieveCustomer()
				: retrieveCustomerService(entityClass);
	}

	protected void filterResponseEntity(ResponseEntity responseEntity,
			IRetrieveCustomer retrieveCustomer, List<String> invalidCustomerIds) {
		if (CollectionUtils.isEmpty(invalidCustomerIds)) {
			return;
		}
		if (responseEntity != null && responseEntity.hasBody()) {
			// The body list is mutated in place, so it must support clear and addAll.
			List<Object> responseItems = (List) responseEntity.getBody();
			if (CollectionUtils.isEmpty(responseItems)) {
				return;
			}
			// Survivors are collected into a new list first, then the original is cleared and
			// refilled, which avoids removing while iterating.
			List filteredItems = responseItems.stream().filter(
					item -> isValidCustomer(item, retrieveCustomer, invalidCustomerIds))
					.collect(Collectors.toList());
			responseItems.clear();
			responseItems.addAll(filteredItems);

		}
	}

	/**
	 * Used to filter out invalid customers from response entity
	 *
	 * @param item
	 * @param retrieveCustomer
	 * @param invalidCustomerIds
	 * @return whether customer is valid or not valid
	 */
	protected boolean isValidCustomer(Object item,
			IRetrieveCustomer retrieveCustomer, List<String> invalidCustomerIds) {
		// The customer ID is extracted again for each item, and an item is dropped only when its
		// ID is in the invalid list.
		String customerId = retrieveCustomer
				.execute(new CustomerResourceInputContext(item));
		return !invalidCustomerIds.contains(customerId);
	}
}

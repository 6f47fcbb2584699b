/*
 * Extracts a customer id directly from a resource already carried in the context, with no lookup.
 */
package com.mellano.msbase.resource.datafencing.fetching;

public interface IRetrieveCustomerFromResource<T> extends IRetrieveCustomer<CustomerResourceInputContext<T>> {

	default String execute(CustomerResourceInputContext<T> customerInputContext) {
		// Returns null without calling retrieveCustomer when the context or its resource is null.
		if (customerInputContext != null && customerInputContext.getResource() != null) {
			return retrieveCustomer(customerInputContext.getResource());
		}
		return null;
	}

	String retrieveCustomer(T resource);
}

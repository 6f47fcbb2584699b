package com.mellano.msbase.resource.datafencing.fetching;

/**
 * The Interface <b>IRetrieveCustomer</b>.
 *
 */
public interface IRetrieveCustomer<T extends IRetrieveCustomer.ICustomerInputContext> {

	/**
	 * Retrieve customer
	 *
	 * @param customerInputContext the customer input context
	 * @return the customer id as string
	 */
	String execute(T customerInputContext);


	/**
	 * Exposes the entity class that keys the retriever map.
	 */
	interface ICustomerInputContext {

		Class<?> retrieveEntityClass();

	}
}

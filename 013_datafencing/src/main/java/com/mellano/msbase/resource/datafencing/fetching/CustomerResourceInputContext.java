package com.mellano.msbase.resource.datafencing.fetching;

/**
 * Input for resource-based retrieval: one resource item, whose class is used as the retriever key.
 */
public class CustomerResourceInputContext<T> implements IRetrieveCustomer.ICustomerInputContext {

	private final T resource;

	public CustomerResourceInputContext(T resource) {
		this.resource = resource;
	}

	public T getResource() {
		return resource;
	}

	/**
	 * The class of the resource, or null without a resource.
	 */
	@Override
	public Class<?> retrieveEntityClass() {
		return resource != null ? resource.getClass() : null;
	}
}

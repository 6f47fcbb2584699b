/*
 * Mutable input for IRetrieveCustomerFromDto, holding the id to look up, the DTO class reported as
 * the entity class, and an anonymous flag.
 */
package com.mellano.msbase.resource.datafencing.fetching;

public class CustomerDtoInputContext implements IRetrieveCustomer.ICustomerInputContext {

	private String id;

	private Class<?> dtoClass;

	/**
	 * Defaults to false, but setting it to null makes the boolean unboxing in
	 * IRetrieveCustomerFromDto throw NullPointerException.
	 */
	private Boolean isAnonymous = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public CustomerDtoInputContext(String id, Class<?> dtoClass) {
		this.id = id;
		this.dtoClass = dtoClass;
	}

	public void setDtoClass(Class<?> dtoClass) {
		this.dtoClass = dtoClass;
	}

	@Override
	public Class<?> retrieveEntityClass() {
		return dtoClass;
	}

	public Boolean getAnonymous() {
		return isAnonymous;
	}

	public void setAnonymous(Boolean anonymous) {
		isAnonymous = anonymous;
	}


}

package com.mellano.msbase.resource.datafencing.validation.exception;

/**
 * Thrown when the caller may not access the resource of a customer; the data fencing aspect turns
 * it into an empty 403 response.
 */
public class DataFencingInvalidCustomerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the reason
	 * @param customerId the customer id of the caller's context (nothing reads it, so it is not kept)
	 */
	public DataFencingInvalidCustomerException(String message, String customerId) {
		super(message);
	}
}

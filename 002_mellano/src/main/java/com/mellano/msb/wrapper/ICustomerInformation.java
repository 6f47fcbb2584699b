package com.mellano.msb.wrapper;

import java.util.Map;

/**
 * Information about the customer calling the current request.
 */
public interface ICustomerInformation {

	/**
	 * @return the id of the calling customer
	 */
	String customerId();

	/**
	 * @return the sales channel the customer calls from
	 */
	String salesChannel();

	/**
	 * @return all the information known of the customer (the token's claims), by name
	 */
	Map<String, Object> getCustomerInformationData();
}

/*
 * Loads a DTO by id, then extracts the customer id from it, passing the anonymous flag through.
 */
package com.mellano.msbase.resource.datafencing.fetching;

import org.springframework.util.StringUtils;

public interface IRetrieveCustomerFromDto<T> extends IRetrieveCustomer<CustomerDtoInputContext> {


	default String execute(CustomerDtoInputContext customerInputContext) {
		// A null context or a null or empty id returns null without calling retrieveDto.
		if (customerInputContext != null && !StringUtils.isEmpty(customerInputContext.getId()))
			return getCustomerIdFromDto(retrieveDto(customerInputContext.getId()), customerInputContext.getAnonymous());
		return null;
	}

	String getCustomerIdFromDto(T dto, boolean isAnonymous);

	T retrieveDto(String id);
}

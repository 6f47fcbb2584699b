package com.mellano.example.ms.resources;

import com.mellano.example.ms.model.Customer;
import com.mellano.msbase.resource.datafencing.fetching.IRetrieveCustomerFromDto;

import java.util.function.Function;

/**
 * Gives data fencing the customerId of a stored customer, loaded by its id. Registered in the
 * {@code retrieveCustomerMap} under {@link Customer}.
 */
public class CustomerRetriever implements IRetrieveCustomerFromDto<Customer> {

	private final Function<String, Customer> load;

	/**
	 * @param load loads the customer with the given id, null if there is none
	 */
	public CustomerRetriever(Function<String, Customer> load) {
		this.load = load;
	}

	@Override
	public String getCustomerIdFromDto(Customer dto, boolean isAnonymous) {
		return dto == null ? null : dto.getCustomerId();
	}

	@Override
	public Customer retrieveDto(String id) {
		return load.apply(id);
	}
}

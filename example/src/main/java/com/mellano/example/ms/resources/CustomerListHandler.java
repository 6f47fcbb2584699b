package com.mellano.example.ms.resources;

import com.mellano.example.ms.model.Customer;
import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.datafencing.fetching.CustomerDtoInputContext;
import com.mellano.msbase.resource.datafencing.fetching.IRetrieveCustomer;
import com.mellano.msbase.resource.datafencing.fetching.IRetrieveCustomerFromResource;
import com.mellano.msbase.resource.datafencing.handler.IGetDataFencingHandler;

import java.util.List;
import java.util.function.Function;

import org.springframework.http.ResponseEntity;

/**
 * Lists customers, {@code GET /customers}. Data fencing checks the listed customers after the delegate: the
 * customers of other callers are dropped, or the whole answer is refused when throwOnInvalid is set.
 */
public class CustomerListHandler implements IGetDataFencingHandler<Parameters> {

	/** Each listed customer belongs to its customerId */
	private static final IRetrieveCustomerFromResource<Customer> CUSTOMER_OF_ITEM = Customer::getCustomerId;

	private final Function<Parameters, ResponseEntity<List<Customer>>> list;

	private final boolean throwOnInvalid;

	/**
	 * @param list lists the customers; the body must be a modifiable ArrayList
	 * @param throwOnInvalid true to refuse a list holding other callers' customers
	 */
	public CustomerListHandler(Function<Parameters, ResponseEntity<List<Customer>>> list, boolean throwOnInvalid) {
		this.list = list;
		this.throwOnInvalid = throwOnInvalid;
	}

	public ResponseEntity<List<Customer>> execute(Parameters parameters) {
		return list.apply(parameters);
	}

	/**
	 * A list names no single customer.
	 */
	@Override
	public CustomerDtoInputContext getCustomerInputContext(Parameters parameters) {
		return new CustomerDtoInputContext(null, Customer.class);
	}

	@Override
	public IRetrieveCustomer getRetrieveCustomer() {
		return CUSTOMER_OF_ITEM;
	}

	@Override
	public Boolean onInvalidCustomerThrowException() {
		return throwOnInvalid;
	}
}

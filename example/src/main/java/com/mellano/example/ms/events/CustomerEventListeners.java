package com.mellano.example.ms.events;

import com.mellano.example.ms.model.Customer;
import com.mellano.msbase.persistence.couchbase.ICouchbaseDTOProvider;
import com.mellano.msbase.repository.key.services.interfaces.ISetKeyService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.annotation.StreamListener;

/**
 * Consumes the customer events of each binding and keeps, per binding, the keys it handled.
 * Duplicates are skipped by the idempotency aspects woven around these listeners.
 */
@EnableBinding(CustomerChannels.class)
public class CustomerEventListeners {

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomerEventListeners.class);

	private final Map<String, List<String>> handled = new ConcurrentHashMap<>();

	@Inject
	private ICouchbaseDTOProvider customers;
	@Inject
	private ISetKeyService setKeyService;

	@StreamListener(CustomerChannels.CUSTOMERS)
	public void onCustomer(CustomerEvent event) {
		handle(CustomerChannels.CUSTOMERS, event);
	}

	@StreamListener(CustomerChannels.CUSTOMERS_DB)
	public void onCustomerStored(CustomerEvent event) {
		Customer customer = new Customer();
		customer.setName(event.getName());
		setKeyService.setKey(customer, "Customer", customers);
		// the first write is the point of no return: the keeper offset moves before it
		customers.insert(customer);
		handle(CustomerChannels.CUSTOMERS_DB, event);
	}

	@StreamListener(CustomerChannels.CUSTOMERS_LEGACY)
	public void onCustomerLegacy(CustomerEvent event) {
		handle(CustomerChannels.CUSTOMERS_LEGACY, event);
	}

	@StreamListener(CustomerChannels.CUSTOMERS_V1)
	public void onCustomerV1(CustomerEvent event) {
		handle(CustomerChannels.CUSTOMERS_V1, event);
	}

	@StreamListener(CustomerChannels.CUSTOMERS_V2)
	public void onCustomerV2(CustomerEvent event) {
		handle(CustomerChannels.CUSTOMERS_V2, event);
	}

	/**
	 * @return the keys the binding handled, in order, or null when it handled none
	 */
	public List<String> handled(String binding) {
		return handled.get(binding);
	}

	private void handle(String binding, CustomerEvent event) {
		LOGGER.info("{} handled customer event {}", binding, event.getMessageKey());
		handled.computeIfAbsent(binding, b -> new CopyOnWriteArrayList<>()).add(event.getMessageKey());
	}
}

package com.mellano.example.ms.resources;

import com.mellano.example.ms.model.Customer;
import com.mellano.msbase.persistence.couchbase.ICouchbaseDTOProvider;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.query.QueryOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * The customers as the resource reads and writes them, stored through the Couchbase provider: a
 * write without a lock value inserts, a write with one updates with it as CAS (a changed document
 * refuses the write); both leave the new CAS on the customer. Deleted customers stay marked
 * "isDeleted" by data consistency and are no longer found.
 */
@Component
public class CustomerStore {

	@Inject
	private ICouchbaseDTOProvider couchbaseDTOProvider;

	public Customer get(String id) {
		List<?> found = couchbaseDTOProvider.get(List.of(id), Customer.class);
		if (found.isEmpty() || isDeleted(id)) {
			return null;
		}
		return (Customer) found.get(0);
	}

	public Customer put(Customer customer) {
		Customer stored = (Customer) (customer.getOptimisticLockingValue() == null ? couchbaseDTOProvider.insert(customer)
				: couchbaseDTOProvider.update(customer));
		customer.setOptimisticLockingValue(stored.getOptimisticLockingValue());
		return stored;
	}

	public Customer remove(String id) {
		Customer stored = get(id);
		if (stored != null) {
			couchbaseDTOProvider.delete(stored);
		}
		return stored;
	}

	public Collection<Customer> values() {
		String statement = "SELECT META().id FROM " + couchbaseDTOProvider.getKeyspacePath()
				+ " WHERE deserializationType = $type AND isDeleted IS MISSING";
		List<Customer> customers = new ArrayList<>();
		couchbaseDTOProvider.queryAndGet(statement,
				QueryOptions.queryOptions().parameters(JsonObject.create().put("type", Customer.class.getName())), Customer.class)
				.forEach(c -> customers.add((Customer) c));
		return customers;
	}

	private boolean isDeleted(String id) {
		return couchbaseDTOProvider.getRawObjectList(List.of(id)).stream().anyMatch(d -> Boolean.TRUE.equals(d.get("isDeleted")));
	}
}

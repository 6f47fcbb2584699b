package com.mellano.example.ms.resources;

import com.mellano.example.ms.model.Customer;
import com.mellano.msb.resources.interfaces.propagation.IPropagationService;
import com.mellano.msbase.queryparameters.IFilterParameterBuilder;
import com.mellano.msbase.queryparameters.PaginationInfo;
import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.queryparameters.SortField;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.stereotype.Component;

/**
 * Lists customers as the request's parsed query parameters ask: sorted by the sort fields and cut
 * to the page. The parsed filter is logged as the builder writes it, for the search that takes it,
 * with the query parameters propagated to downstream calls.
 */
@Component
public class CustomerListing {

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomerListing.class);

	@Inject
	private IFilterParameterBuilder filterParameterBuilder;
	@Inject
	private Optional<IPropagationService> propagationService;

	public List<Customer> list(Collection<Customer> customers, Parameters parameters) {
		LOGGER.info("Customers list: filter <{}>, sort {}, paging {}, fields {}, propagated {}",
				parameters.getFilterConditions() == null ? null
						: filterParameterBuilder.buildFilterParameter(parameters.getFilterConditions()),
				parameters.getSortFields(), parameters.getPaginationInfo(), parameters.getSelectAttributes(),
				propagationService.map(IPropagationService::getAll).orElse(null));
		Comparator<Customer> order = (first, second) -> 0;
		if (parameters.getSortFields() != null) {
			for (SortField sortField : parameters.getSortFields()) {
				order = order.thenComparing(sortBy(sortField));
			}
		}
		order = order.thenComparing(Customer::getId);
		PaginationInfo page = parameters.getPaginationInfo();
		return customers.stream().sorted(order)
				.skip(page == null ? 0 : page.getOffset())
				.limit(page == null || page.getLimit() == 0 ? Long.MAX_VALUE : page.getLimit())
				.collect(Collectors.toList());
	}

	/**
	 * Compares the named property's values; customers without a value come last.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Comparator<Customer> sortBy(SortField sortField) {
		Comparator<Comparable> values = sortField.isAscending() ? Comparator.naturalOrder() : Comparator.reverseOrder();
		return Comparator.comparing(
				customer -> (Comparable) new BeanWrapperImpl(customer).getPropertyValue(sortField.getFieldName()),
				Comparator.nullsLast(values));
	}

}

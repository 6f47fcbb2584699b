package com.mellano.example.ms.resources;

import com.mellano.example.ms.model.Customer;
import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.datafencing.fetching.CustomerDtoInputContext;
import com.mellano.msbase.resource.datafencing.handler.IDataFencingHandler;

import java.util.Map;
import java.util.function.Function;

import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Reads one customer, {@code GET /customers/{id}}. Data fencing checks, before the read, that the caller may
 * see the customer: the retriever registered for {@link Customer} loads it by id and gives its customerId.
 */
public class CustomerReadHandler implements IDataFencingHandler<Parameters> {

	private final Function<String, ResponseEntity<?>> read;

	/**
	 * @param read reads the customer with the given id
	 */
	public CustomerReadHandler(Function<String, ResponseEntity<?>> read) {
		this.read = read;
	}

	public ResponseEntity<?> execute(Parameters parameters) {
		return read.apply(idOf(parameters));
	}

	@Override
	public CustomerDtoInputContext getCustomerInputContext(Parameters parameters) {
		return new CustomerDtoInputContext(idOf(parameters), Customer.class);
	}

	/**
	 * The {id} of the request's path.
	 */
	@SuppressWarnings("unchecked")
	static String idOf(Parameters parameters) {
		Map<String, String> pathVariables = (Map<String, String>) parameters.getHttpServletRequest()
				.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
		return pathVariables == null ? null : pathVariables.get("id");
	}
}

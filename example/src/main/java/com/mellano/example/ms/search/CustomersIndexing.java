package com.mellano.example.ms.search;

import com.mellano.example.ms.model.Customer;
import com.mellano.example.ms.model.IndexedCustomer;
import com.mellano.example.ms.resources.CustomerStore;
import com.mellano.example.ms.resources.CustomersResource;
import com.mellano.msbase.persistence.elastic.IElasticCrud;
import com.mellano.msbase.persistence.elastic.IElasticProvider;
import com.mellano.msbase.persistence.elastic.IUpdate;
import com.mellano.msbase.persistence.elastic.models.Update;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * Keeps the customers index in step with the customers resource: a created customer is inserted,
 * a patched or replaced one is updated with the fields of the customer as stored that changed
 * against its indexed source (set, or unset when gone; changed objects field by field), a deleted
 * one is deleted. Runs after the resource
 * answered successfully; an indexing failure is logged and leaves the answer as it is. Kept out of
 * the resources package, so that aspects around resource handlers leave it alone.
 */
@ControllerAdvice(assignableTypes = CustomersResource.class)
@Order(Ordered.HIGHEST_PRECEDENCE)
@ConditionalOnProperty("elasticsearchConfig.enabled")
public class CustomersIndexing implements ResponseBodyAdvice<Object>, HandlerInterceptor, WebMvcConfigurer {

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomersIndexing.class);
	/**
	 * The anonymous subclass keeps the generic type Map<String, Object> at runtime, so Jackson
	 * converts to and from a plain map of fields.
	 */
	private static final TypeReference<Map<String, Object>> FIELDS = new TypeReference<>() {
	};

	/**
	 * Every insert, update and delete here goes to this index, taken from
	 * elasticsearchConfig.defaultIndex.
	 */
	@Value("${elasticsearchConfig.defaultIndex}")
	private String index;
	@Inject
	private IElasticCrud elasticCrud;
	@Inject
	private IElasticProvider elasticProvider;
	@Inject
	private ObjectMapper objectMapper;
	@Inject
	private CustomerStore customers;

	@Override
	public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
		// The annotation already limits the advice to CustomersResource, so every body type is
		// accepted here and filtered in beforeBodyWrite.
		return true;
	}

	@Override
	public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType contentType,
			Class<? extends HttpMessageConverter<?>> converterType,
			ServerHttpRequest request, ServerHttpResponse response) {
		// The status is read from the servlet response, which requires a servlet container. A 4xx
		// or 5xx answer, or a body that isn't a Customer, skips indexing.
		int status = ((ServletServerHttpResponse) response).getServletResponse().getStatus();
		if (body instanceof Customer && status < 300) {
			Customer customer = (Customer) body;
			try {
				Map<String, Object> fields = objectMapper.convertValue(customer, FIELDS);
				if (request.getMethod() == HttpMethod.POST) {
					// For a POST, the returned body's fields are indexed under the customer's id.
					elasticCrud.insert(new IndexedCustomer(customer.getId(), fields), index);
				} else if (request.getMethod() == HttpMethod.PATCH || request.getMethod() == HttpMethod.PUT) {
					// For a PATCH or PUT, the customer is reread from the store, so the diff
					// starts from the stored state rather than from the response body.
					fields = objectMapper.convertValue(customers.get(customer.getId()), FIELDS);
					// The indexed source is the first hit of getSourceById. When the index has no
					// document for the id, get(0) throws and the catch below logs it.
					Map<String, Object> indexed = objectMapper.readValue(
							elasticProvider.getSourceById(customer.getId(), index).getResultsList().get(0).getContent(), FIELDS);
					IUpdate update = new Update();
					changes("", indexed, fields, update);
					// When no path changed, no update call is made.
					if (!update.getParams().isEmpty()) {
						elasticCrud.update(update, index, customer.getId());
					}
				}
			} catch (Exception e) {
				// SLF4J treats the trailing exception as the throwable and logs its stack trace.
				// The body is still returned unchanged.
				LOGGER.error("Customer {} not indexed", customer.getId(), e);
			}
		}
		return body;
	}

	@SuppressWarnings("unchecked")
	private static void changes(String prefix, Map<String, Object> indexed, Map<String, Object> now, IUpdate update) {
		Set<String> names = new LinkedHashSet<>(indexed.keySet());
		names.addAll(now.keySet());
		for (String name : names) {
			Object before = indexed.get(name);
			Object after = now.get(name);
			if (Objects.equals(before, after)) {
				continue;
			}
			if (after == null) {
				update.unset(prefix + name);
			} else if (before instanceof Map && after instanceof Map) {
				changes(prefix + name + ".", (Map<String, Object>) before, (Map<String, Object>) after, update);
			} else {
				update.set(prefix + name, after);
			}
		}
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(this).addPathPatterns("/customers/*");
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		// beforeBodyWrite acts only on a Customer body, so deletion is taken from the finished
		// request instead. It needs a CustomersResource handler, a DELETE, a status below 300 and
		// no exception.
		if (handler instanceof HandlerMethod && ((HandlerMethod) handler).getBeanType() == CustomersResource.class
				&& HttpMethod.DELETE.matches(request.getMethod()) && response.getStatus() < 300 && ex == null) {
			@SuppressWarnings("unchecked")
			Map<String, String> variables = (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
			try {
				elasticCrud.delete(index, variables.get("id"));
			} catch (RuntimeException e) {
				LOGGER.error("Customer {} not removed from the index", variables.get("id"), e);
			}
		}
	}
}

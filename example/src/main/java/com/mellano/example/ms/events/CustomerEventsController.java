/*
 * Publishes customer events to the destination of a named binding and reports which keys each
 * known binding has handled. A send resolves the binding's destination and builds a retry template
 * from the injected provider's configuration and the shared retry listeners. It then sends the
 * keys one by one and stops at the first key whose retries run out. A read builds one function per
 * binding in BINDINGS and hands them to the task executor together with the shared listeners bean.
 * Each function yields null for a binding that has no handled keys.
 */
package com.mellano.example.ms.events;

import com.mellano.msbase.concurrency.IMsbTaskExecutor;
import com.mellano.msbase.concurrency.config.RetryProviderConfiguration;
import com.mellano.msbase.concurrency.retry.RetryProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.retry.RetryListener;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.retry.support.RetryTemplateBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Publishes customer events to the topic of an input binding (each send retried as the
 * "customerEvents" retry provider says, with the msb retry listeners) and shows what each binding handled, gathered on the
 * msb thread pool.
 */
@RestController
@RequestMapping("/customer-events")
public class CustomerEventsController {

	/**
	 * The bindings that handled() asks about; a binding left out of this array is never reported.
	 */
	private static final String[] BINDINGS = {CustomerChannels.CUSTOMERS, CustomerChannels.CUSTOMERS_DB,
			CustomerChannels.CUSTOMERS_LEGACY, CustomerChannels.CUSTOMERS_V1, CustomerChannels.CUSTOMERS_V2};

	@Inject
	private StreamBridge streamBridge;
	@Inject
	private BindingServiceProperties bindings;
	@Inject
	private CustomerEventListeners listeners;
	@Inject
	private IMsbTaskExecutor<CustomerEventListeners> taskExecutor;
	@Inject
	@Named("customerEventsRetries")
	private RetryProvider retries;
	@Inject
	@Named("retryListeners")
	private List<RetryListener> retryListeners;

	/**
	 * Sends one event per key, in order, to the binding's topic.
	 */
	@PostMapping("/{binding}")
	public List<String> send(@PathVariable String binding, @RequestBody List<String> keys) {
		String topic = bindings.getBindingDestination(binding);
		// The template is built on every call from the provider's configuration as it reads at
		// that moment.
		RetryTemplate retryTemplate = retryTemplate(retries.getConf());
		List<String> sent = new ArrayList<>();
		for (String key : keys) {
			// A false result from StreamBridge.send is turned into an exception so the template
			// retries it. Once the attempts run out, the exception leaves the method: keys sent
			// earlier stay sent, but the list is not returned.
			retryTemplate.execute(context -> {
				if (!streamBridge.send(topic, new CustomerEvent(key, "customer " + key))) {
					throw new IllegalStateException("Not sent: " + key);
				}
				return null;
			});
			// A key is recorded only after its send has succeeded.
			sent.add(key);
		}
		return sent;
	}

	/**
	 * @return per binding that handled events, the keys it handled
	 */
	@GetMapping
	public Map<String, List<String>> handled() {
		List<Function<CustomerEventListeners, Map.Entry<String, List<String>>>> reads = new ArrayList<>();
		for (String binding : BINDINGS) {
			// handled(binding) is called twice; a null result gives a null entry rather than an
			// entry with an empty list.
			reads.add(l -> l.handled(binding) == null ? null : Map.entry(binding, l.handled(binding)));
		}
		Map<String, List<String>> result = new LinkedHashMap<>();
		taskExecutor.functionExecutor(reads, listeners).forEach(e -> result.put(e.getKey(), e.getValue()));
		return result;
	}

	/**
	 * maxAttempts is clamped to at least 1, so a configured 0 or a negative value still sends once
	 * (0 becomes 1). Without fixedBackoff, no backoff is set here.
	 */
	private RetryTemplate retryTemplate(RetryProviderConfiguration conf) {
		RetryTemplateBuilder builder = RetryTemplate.builder().maxAttempts(Math.max(1, conf.getMaxAttempts()))
				.withListeners(retryListeners);
		if (conf.isFixedBackoff()) {
			builder.fixedBackoff(conf.getBackoffPeriod());
		}
		return builder.build();
	}
}

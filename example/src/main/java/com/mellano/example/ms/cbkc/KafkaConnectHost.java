/*
 * Handles POST /cbkc/documents/{key} by reading the document under that key from the example
 * bucket and building a DocumentEvent of the requested type from its content and CAS. The event
 * goes through the DataConsistencyEventFilter, and only an event that passes goes on to
 * CustomerSourceHandler: init first, with connector properties built from configuration, then
 * handle. The reply always has passed, and has record only for a passing event.
 */
package com.mellano.example.ms.cbkc;

import com.mellano.msbase.persistence.couchbase.ICouchbaseDTOProvider;
import com.mellano.msbase.persistence.couchbase.cbkc.filter.DataConsistencyEventFilter;
import com.couchbase.client.core.error.DocumentNotFoundException;
import com.couchbase.client.java.kv.GetResult;
import com.couchbase.connect.kafka.handler.source.DocumentEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Plays the Kafka Connect worker running the Couchbase source connector with the CBKC plugin: for a
 * document change it builds the connector's event, asks the configured filter and hands what
 * passes to the source handler. Reached with {@code POST /cbkc/documents/{key}}.
 */
@RestController
@RequestMapping("/cbkc")
public class KafkaConnectHost {

	/**
	 * One filter instance serves every request.
	 */
	private final DataConsistencyEventFilter filter = new DataConsistencyEventFilter();

	@Inject
	private CustomerSourceHandler sourceHandler;
	@Inject
	private ICouchbaseDTOProvider couchbaseDTOProvider;

	@Value("${couchbase.cluster.cluster-url}")
	private String seedNodes;
	@Value("${couchbase.providers.example.bucket-name}")
	private String bucket;
	@Value("${couchbase.providers.example.username}")
	private String username;
	@Value("${couchbase.providers.example.password}")
	private String password;
	/**
	 * A String because it goes into the connector property map; it is 5 when the property is not
	 * set.
	 */
	@Value("${cbkc.delete-delay:5}")
	private String deleteDelay;

	@PostMapping("/documents/{key}")
	public Map<String, Object> documentChanged(@PathVariable String key,
			@RequestParam(defaultValue = "MUTATION") DocumentEvent.Type type) throws IOException {
		GetResult document;
		try {
			document = couchbaseDTOProvider.getClient().getBucket().defaultCollection().get(key);
		} catch (DocumentNotFoundException e) {
			// A missing key gives an event with empty content and CAS 0 instead of an error reply.
			document = null;
		}
		DocumentEvent event = new DocumentEvent(type, key, document == null ? new byte[0] : document.contentAsBytes(),
				document == null ? 0L : document.cas());
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("passed", filter.pass(event));
		// Boolean.TRUE.equals reads the value back from the map without unboxing it.
		if (Boolean.TRUE.equals(result.get("passed"))) {
			// init configures the plugin only on its first call, so the later calls here change
			// nothing.
			sourceHandler.init(Map.of("couchbase.seed.nodes", seedNodes, "couchbase.bucket", bucket,
					"couchbase.username", username, "couchbase.password", password, "mellano.delete.delay", deleteDelay));
			result.put("record", sourceHandler.handle(event));
		}
		return result;
	}
}

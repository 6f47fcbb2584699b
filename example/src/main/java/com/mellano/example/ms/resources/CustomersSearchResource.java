/*
 * Answers customer searches from the Elasticsearch index. The filter and paging parsed from the
 * query string become SearchOptions for the provider. Each hit's stored JSON source is parsed back
 * into a tree, and the page is returned with totalResults, totalPages and customers. Filter errors
 * are answered with 400 and provider errors with 502, each as a single error field. The bean is
 * created only when elasticsearchConfig.enabled is set to a value other than false.
 */
package com.mellano.example.ms.resources;

import com.mellano.example.ms.search.FilterToSearchCondition;
import com.mellano.msbase.persistence.elastic.IElasticProvider;
import com.mellano.msbase.persistence.elastic.ISearchResultsDTO;
import com.mellano.msbase.persistence.elastic.ISearchableDTO;
import com.mellano.msbase.persistence.elastic.models.SearchOptions;
import com.mellano.msbase.persistence.elastic.utils.ElasticSearchException;
import com.mellano.msbase.queryparameters.FilterParsingException;
import com.mellano.msbase.queryparameters.PaginationInfo;
import com.mellano.msbase.queryparameters.Parameters;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Searches the indexed customers: {@code GET /customers/search?filter=...&start=..&pageSize=..} (or
 * offset/limit) through the Elasticsearch provider. (The plain {@code GET /customers} lists the
 * stored customers.)
 */
@RestController
@RequestMapping("/customers")
@ConditionalOnProperty("elasticsearchConfig.enabled")
public class CustomersSearchResource {

	@Inject
	private IElasticProvider elasticProvider;
	@Inject
	private ObjectMapper objectMapper;

	@GetMapping("/search")
	public Map<String, Object> search(Parameters params) throws JsonProcessingException {
		// Without paging info, both offset and limit go to the provider as null.
		PaginationInfo paging = params.getPaginationInfo();
		// A missing filter converts to a null condition, so a request with no filter runs an
		// unfiltered search.
		ISearchResultsDTO results = elasticProvider.search(new SearchOptions(paging == null ? null : paging.getOffset(),
				paging == null ? null : paging.getLimit(), FilterToSearchCondition.convert(params.getFilterConditions()), null), null);
		List<Object> customers = new ArrayList<>();
		for (ISearchableDTO result : results.getResultsList()) {
			// Each hit's content is a JSON string. Parsing it into a tree makes the customer
			// serialize as a nested object instead of a quoted string. A hit that isn't valid JSON
			// ends the request with JsonProcessingException, which neither handler below catches.
			customers.add(objectMapper.readTree(result.getContent()));
		}
		// LinkedHashMap keeps the keys in the response in the order they are put.
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("totalResults", results.getTotalResults());
		body.put("totalPages", results.getTotalPages());
		body.put("customers", customers);
		return body;
	}

	/**
	 * IllegalArgumentException comes from FilterToSearchCondition, for example for a JSONPath
	 * filter.
	 */
	@ExceptionHandler({FilterParsingException.class, IllegalArgumentException.class})
	public ResponseEntity<Map<String, String>> badFilter(RuntimeException e) {
		// String.valueOf turns a null message into the text null, because Map.of rejects null
		// values.
		return ResponseEntity.badRequest().body(Map.of("error", String.valueOf(e.getMessage())));
	}

	@ExceptionHandler(ElasticSearchException.class)
	public ResponseEntity<Map<String, String>> searchFailed(ElasticSearchException e) {
		return ResponseEntity.status(HttpStatus.BAD_GATEWAY).body(Map.of("error", String.valueOf(e.getMessage())));
	}
}

/*
 * Writes documents to Elasticsearch over the low-level REST client. insert serializes a DTO to
 * JSON, update turns a key/value map into an update script, and delete sends a DELETE request.
 * Insert and update both go through performRequest as a POST to a path from PathBuilder. All three
 * parse the reply with returnResultDTO into id, result status and index. init must run before any
 * call, since it builds the shared ObjectMapper and opens the client that every request uses.
 */
package com.mellano.msbase.persistence.elastic.implementation;

import com.mellano.msbase.persistence.elastic.IElasticCrud;
import com.mellano.msbase.persistence.elastic.IResultDTO;
import com.mellano.msbase.persistence.elastic.IUpdate;
import com.mellano.msbase.persistence.elastic.interfaces.IElasticInitializer;
import com.mellano.msbase.persistence.elastic.repository.dto.ResultDTO;
import com.mellano.msbase.persistence.elastic.utils.ElasticSearchException;
import com.mellano.msbase.persistence.elastic.utils.OpEnum;
import com.mellano.msbase.persistence.elastic.utils.PathBuilder;
import com.mellano.msbase.persistence.elastic.utils.TemplateResourceHelper;
import com.mellano.msbase.repository.dto.IBaseElasticDTO;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.util.Map;
import java.util.StringJoiner;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class ElasticCrud implements IElasticCrud {

	private static final Logger LOGGER = LoggerFactory.getLogger(ElasticCrud.class);

	protected RestClient restClient;

	protected ObjectMapper mapper;

	/**
	 * Assignment step of the update script: the first slot gets a bracketed field path from
	 * toFieldAccess, the second a literal from toScriptLiteral, e.g. ctx._source['a']['b'] = 5 ;
	 */
	private static final String UPDATE_PRIMITIVE = "ctx._source%s = %s ;";

	/**
	 * Removal step: the first slot is the parent path (empty for a top-level key) and the second
	 * the quoted last key, e.g. ctx._source['a'].remove( 'b' );
	 */
	private static final String UPDATE_REMOVE = "ctx._source%s.remove( %s );";

	@Inject
	protected IElasticInitializer elasticInitializer;
	
	@Inject
	private PathBuilder pathBuilder;
	
	/**
	 * Read by newObjectMapper during init; false when the property is absent.
	 */
	@Value("${elasticsearchConfig.mapDatesToTimestamps:false}")
	private boolean mapDatesToTimestamps;


	@PostConstruct
	public void init() {
		this.mapper = newObjectMapper();
		restClient = elasticInitializer.createClientAndConnect();
	}

	@Override
	public IResultDTO insert(IBaseElasticDTO baseElasticDTO, String indexName) {
		String documentData;
		try {
			// Serialization uses the date settings from newObjectMapper; a failure becomes
			// IllegalArgumentException before any request is sent.
			documentData = mapper.writeValueAsString(baseElasticDTO);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("error while serializing object", e);
		}
		String crudPath = pathBuilder.buildBasicOpPath(indexName, OpEnum.INSERT, baseElasticDTO.getDocumentId());
		return performRequest(documentData, crudPath);
	}

	@Override
	public IResultDTO update(IUpdate update, String indexName, String documentId) {
		String updatedValues = "";
		String updatedOp = "";
		// Each entry appends one statement, so the script runs them in the map's iteration order;
		// a non-null value sets the field and a null value removes it.
		for (Map.Entry<String, Object> param : update.getParams().entrySet()) {
			if (param.getValue() != null) {
				try {
					updatedOp = String.format(UPDATE_PRIMITIVE, toFieldAccess(param.getKey().toString()),
							toScriptLiteral(mapper.valueToTree(param.getValue())));
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException("error while processing object", e);
				}
			} else {
				// Splits at the last dot: key a.b.c removes 'c' from ctx._source['a']['b']. Key c
				// gives last -1, so the parent is empty and substring(0) is the whole key,
				// removing 'c' from ctx._source itself.
				int last = param.getKey().lastIndexOf('.');
				updatedOp = String.format(UPDATE_REMOVE, last < 0 ? "" : toFieldAccess(param.getKey().substring(0, last)),
						quoteScriptString(param.getKey().substring(last + 1)));
			}
			updatedValues += updatedOp;
		}
		// The script is JSON-escaped so its quotes and backslashes survive being placed inside the
		// JSON body built from the wrapper template.
		String script = new String(JsonStringEncoder.getInstance().quoteAsString(updatedValues));
		String documentData = String.format(TemplateResourceHelper.UPDATE_WRAPPER_TEMPLATE, script);
		String crudPath = pathBuilder.buildBasicOpPath(indexName, OpEnum.UPDATE, documentId);
		return performRequest(documentData, crudPath);
	}

	@Override
	public IResultDTO delete(String indexName, String documentId) {
		try {
			String crudPath = pathBuilder.buildBasicOpPath(indexName, OpEnum.DELETE, documentId);
			Request req = new Request("DELETE", crudPath);
			Response response = restClient.performRequest(req);
			return returnResultDTO(response);
		} catch (IOException e) {
			LOGGER.error("Error while sending elasticsearch request");
			throw new ElasticSearchException("Error while sending elasticsearch request", e);
		}
	}

	/**
	 * Sends documentData as a JSON POST body; try-with-resources closes the entity once the reply
	 * is read. An IOException is logged with the body and rethrown as ElasticSearchException.
	 */
	public IResultDTO performRequest(String documentData, String crudPath) {

		try (NStringEntity entity = new NStringEntity(documentData, ContentType.APPLICATION_JSON)) {
			Request req = new Request("POST", crudPath);
			req.setEntity(entity);
			Response response = restClient.performRequest(req);
			return returnResultDTO(response);
		} catch (IOException e) {
			LOGGER.error("Error while sending elasticsearch request={}", documentData);
			throw new ElasticSearchException("Error while sending elasticsearch request", e);
		}
	}

	/**
	 * Reads _index, result and _id from the reply body; each must be present, since node.get
	 * returns null for a missing field.
	 */
	public IResultDTO returnResultDTO(Response response) throws IOException {
		String responseString = EntityUtils.toString(response.getEntity());
		JsonNode node = mapper.readTree(responseString);
		String index = node.get("_index").asText();
		String resultStatus = node.get("result").asText();
		String documentId = node.get("_id").asText();
		return new ResultDTO(documentId, resultStatus, index);
	}
	
	/**
	 * Turns a dotted key into bracket access: address.city gives ['address']['city']. The -1 limit
	 * keeps empty segments, so a. gives ['a'][''].
	 */
	private String toFieldAccess(String key) {
		StringBuilder access = new StringBuilder();
		for (String segment : key.split("\\.", -1)) {
			access.append('[').append(quoteScriptString(segment)).append(']');
		}
		return access.toString();
	}

	/**
	 * Renders a Jackson tree as a script literal. Strings are quoted and arrays become [..].
	 * Objects become ['k':v] maps, or [:] when empty. Numbers, booleans and null keep their JSON
	 * text. {"x":1,"y":["a"]} becomes ['x':1,'y':['a']].
	 */
	private String toScriptLiteral(JsonNode node) {
		if (node.isTextual()) {
			return quoteScriptString(node.asText());
		}
		if (node.isArray()) {
			StringJoiner joiner = new StringJoiner(",", "[", "]");
			for (JsonNode element : node) {
				joiner.add(toScriptLiteral(element));
			}
			return joiner.toString();
		}
		if (node.isObject()) {
			StringJoiner joiner = new StringJoiner(",", "[", "]");
			joiner.setEmptyValue("[:]");
			node.fields().forEachRemaining(
					field -> joiner.add(quoteScriptString(field.getKey()) + ":" + toScriptLiteral(field.getValue())));
			return joiner.toString();
		}
		return node.toString();
	}

	/**
	 * Escapes backslashes first and quotes second, so O'Brien becomes 'O\'Brien' without the added
	 * backslash being doubled.
	 */
	private String quoteScriptString(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	/**
	 * With mapDatesToTimestamps false, java.time values and Dates are written as ISO-8601 text and
	 * read back without shifting to the context time zone; with true, Jackson defaults apply.
	 */
	private ObjectMapper newObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		if(!mapDatesToTimestamps) {
			mapper.registerModule(new JavaTimeModule());
			mapper.setDateFormat(new StdDateFormat());
			mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
			mapper.configure(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE, false);
		}
		return mapper;
	}
}

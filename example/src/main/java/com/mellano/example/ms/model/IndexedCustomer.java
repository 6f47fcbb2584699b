package com.mellano.example.ms.model;

import com.mellano.msbase.persistence.elastic.models.BaseElasticDTO;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

/**
 * A customer as indexed in Elasticsearch: the customer's JSON fields under its document id.
 */
public class IndexedCustomer extends BaseElasticDTO {

	private final Map<String, Object> fields;

	public IndexedCustomer(String documentId, Map<String, Object> fields) {
		this.documentId = documentId;
		this.fields = fields;
	}

	/**
	 * The id names the document; it is not one of its fields.
	 */
	@JsonIgnore
	@Override
	public String getDocumentId() {
		return documentId;
	}

	@JsonAnyGetter
	public Map<String, Object> getFields() {
		return fields;
	}
}

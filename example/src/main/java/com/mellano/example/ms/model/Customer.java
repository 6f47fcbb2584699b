package com.mellano.example.ms.model;

import com.mellano.msbase.persistence.couchbase.repository.dto.KeyCouchbaseDTO;
import com.mellano.msbase.repository.dto.IControlFieldsDTO;
import com.mellano.msbase.repository.key.implementation.SimpleKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The customers resource: a Couchbase DTO with a simple key, the CAS as lock value and the
 * control fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer extends KeyCouchbaseDTO<SimpleKey> implements IControlFieldsDTO {
	private static final long serialVersionUID = 1L;

	private String name;
	private List<String> tags = new ArrayList<>();
	private String modelVersion;
	private String createdBy;
	private Date createdOn;
	private String lastModifiedBy;
	private Date lastModifiedOn;

	/**
	 * The document id, as the key prints it ("Customer_1").
	 */
	public String getId() {
		return key == null ? null : key.getKeyString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	@Override
	public String getModelVersion() {
		return modelVersion;
	}

	@Override
	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	@Override
	public String getCreatedBy() {
		return createdBy;
	}

	@Override
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	@Override
	public Date getCreatedOn() {
		return createdOn;
	}

	@Override
	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	@Override
	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	@Override
	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	@Override
	public Date getLastModifiedOn() {
		return lastModifiedOn;
	}

	@Override
	public void setLastModifiedOn(Date lastModifiedOn) {
		this.lastModifiedOn = lastModifiedOn;
	}
}

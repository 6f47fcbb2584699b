package com.mellano.example.ms.model;

import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.dto.IControlFieldsDTO;
import com.mellano.msbase.repository.key.implementation.SimpleKey;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The customers resource: a DTO with a simple key, a lock value and the control fields.
 */
public class Customer implements IBaseDTO<SimpleKey>, IControlFieldsDTO {
	private static final long serialVersionUID = 1L;

	private SimpleKey key;
	private String optimisticLockingValue;
	private String name;
	private List<String> tags = new ArrayList<>();
	/**
	 * Restricted by the example's customer policy: left out of the JSON when a policy removed it.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String ssn;
	private List<Characteristic> characteristic = new ArrayList<>();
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

	@Override
	public SimpleKey getKey() {
		return key;
	}

	@Override
	public void setKey(SimpleKey key) {
		this.key = key;
	}

	@Override
	public String getOptimisticLockingValue() {
		return optimisticLockingValue;
	}

	@Override
	public void setOptimisticLockingValue(String optimisticLockingValue) {
		this.optimisticLockingValue = optimisticLockingValue;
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

	public String getSsn() {
		return ssn;
	}

	public void setSsn(String ssn) {
		this.ssn = ssn;
	}

	public List<Characteristic> getCharacteristic() {
		return characteristic;
	}

	public void setCharacteristic(List<Characteristic> characteristic) {
		this.characteristic = characteristic;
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

	// Data fencing: the customer this resource belongs to. Entity customization: a name to show.
	private String customerId;
	private String displayName;

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}

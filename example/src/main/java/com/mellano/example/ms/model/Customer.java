/*
 * Holds a customer document: its key, profile fields, control fields and fields annotated as
 * private data, read from JSON with unknown properties ignored. The key is kept both here and in
 * the superclass, and getId derives the document id from it. The control-field accessors implement
 * IControlFieldsDTO, so the control-field services can stamp creation and modification data.
 * toString goes through the generated string factory instead of printing the fields.
 */
package com.mellano.example.ms.model;

import com.mellano.msbase.persistence.couchbase.repository.dto.KeyCouchbaseDTO;
import com.mellano.msbase.repository.dto.IControlFieldsDTO;
import com.mellano.msbase.repository.key.implementation.SimpleKey;
import com.mellano.msbase.privatedata.annotations.NPI;
import com.mellano.msbase.privatedata.annotations.PCI;
import com.mellano.msbase.privatedata.annotations.PII;
import com.mellano.msbase.privatedata.annotations.SPI;
import com.mellano.msbase.privatedata.logging.codegen.ToStringFactory;
import com.mellano.msnext.protecteddata.api.ProtectedData;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The customers resource: a Couchbase DTO with a simple key, the CAS as lock value and the
 * control fields.
 */
@ProtectedData(domain = "customers", version = "1.0.0")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer extends KeyCouchbaseDTO<SimpleKey> implements IControlFieldsDTO {
	private static final long serialVersionUID = 1L;

	// declared here too: the JSON-path filter keeps mandatory attributes among the class's own fields
	private SimpleKey key;
	private String name;
	/**
	 * Starts as an empty list, so JSON without tags leaves an empty list rather than null; an
	 * explicit JSON null still sets null through the setter.
	 */
	private List<String> tags = new ArrayList<>();
	private Integer age;
	private Map<String, Object> address;
	/**
	 * Restricted by the example's customer policy: left out of the JSON when a policy removed it.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String ssn;
	/**
	 * Empty by default, as with tags.
	 */
	private List<Characteristic> characteristic = new ArrayList<>();
	private String modelVersion;
	private String createdBy;
	private Date createdOn;
	private String lastModifiedBy;
	private Date lastModifiedOn;
	/**
	 * The value of each private-data annotation here equals the name of its field.
	 */
	@PII("email")
	private String email;
	@PCI("cardNumber")
	private String cardNumber;
	@NPI("nationalId")
	private String nationalId;
	@SPI("notes")
	private String notes;
	private String phone;
	// Data fencing: the customer this resource belongs to. Entity customization: a name to show.
	private String customerId;
	private String displayName;

	/**
	 * The document id, as the key prints it ("Customer_1").
	 */
	public String getId() {
		// Null while no key is set, for example before the set-key service runs during create.
		return key == null ? null : key.getKeyString();
	}

	@Override
	public SimpleKey getKey() {
		return key;
	}

	@Override
	public void setKey(SimpleKey key) {
		// The key is stored locally for getKey and getId and is also passed to the superclass, so
		// both copies hold the same key.
		this.key = key;
		// Setting only one of the two would leave getId and the base class disagreeing about the
		// key.
		super.setKey(key);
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

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public Map<String, Object> getAddress() {
		return address;
	}

	public void setAddress(Map<String, Object> address) {
		this.address = address;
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

	/**
	 * Model version, creator and timestamps are written by the resource's control-field services
	 * on create and on update.
	 */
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getNationalId() {
		return nationalId;
	}

	public void setNationalId(String nationalId) {
		this.nationalId = nationalId;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * The generated JSON-like form, with the private fields masked.
	 */
	@Override
	public String toString() {
		// The generator is looked up by runtime class, so a subclass gets its own form.
		return ToStringFactory.INSTANCE.get(getClass()).toString(this);
	}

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

package com.mellano.msbase.persistence.elastic.models;

import com.mellano.msbase.repository.dto.IBaseElasticDTO;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 
 *  BaseElasticDTO is be used as base class for all DTO which should be inserted to ES
 *
 */
public abstract class BaseElasticDTO implements IBaseElasticDTO {

    /**
     * CAS value for optimistic locking, kept out of the JSON body.
     */
    @JsonIgnore
    protected String cas;

	protected String documentId;

    /**
	 * @return the CAS value for the DTO
	 */
	public String getOptimisticLockingValue() {
		return cas;
	}

	/**
	 * Also ignored on the setter, so incoming JSON does not set the lock value.
	 */
	@JsonIgnore
	public void setOptimisticLockingValue(String value) {
		cas = value;
	}

	/* (non-Javadoc)
	 * @see com.mellano.msbase.repository.dto.IBaseElasticDTO#getDocumentId()
	 */
	@Override
	public String getDocumentId() {
		return documentId;
	}
	
	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}



	
	}

package com.mellano.msbase.repository.dto;

/**
 * Elastic DTOs get a lock value, but are neither IBaseEntity nor Serializable.
 */
public interface IBaseElasticDTO extends IOptimisticLocking {

	/**
	 * Returns the elastic search document Id.
	 *            
	 */
	String getDocumentId();
	
	/**
	 * Set the elastic search document Id.
	 *            
	 */
	void setDocumentId(String documentId);
}

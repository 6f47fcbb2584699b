/*
 * Serializable holder for a single item count, read and written through ICountDTO.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.dto;

public class CountDTO implements ICountDTO {
	/**
	 * Fixes the serialized form's version, since the class is serializable through ICountDTO.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Boxed Integer, so the count is null until setItemCount is called.
	 */
	private Integer itemCount;
	
	public CountDTO() {
		
	}

	/* (non-Javadoc)
	 * @see com.mellano.msbase.persistence.couchbase.dataconsistency.dto.ICountDTO#getItemCount()
	 */
	@Override
	public Integer getItemCount() {
		return itemCount;
	}

	/* (non-Javadoc)
	 * @see com.mellano.msbase.persistence.couchbase.dataconsistency.dto.ICountDTO#setItemCount(java.lang.Integer)
	 */
	@Override
	public void setItemCount(Integer itemCount) {
		this.itemCount = itemCount;
	}	
}

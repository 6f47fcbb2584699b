/*
 * Serializable contract for a DTO carrying one nullable item count.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.dto;

import java.io.Serializable;

public interface ICountDTO extends Serializable {

	Integer getItemCount();

	void setItemCount(Integer itemCount);

}

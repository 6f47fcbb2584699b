/*
 * Describes an aggregation as a field name and a type string.
 */
package com.mellano.msbase.persistence.elastic;

public interface IAggregations {

    String getField();

    void setField(String field);

    String getType();

    void setType(String type);
	
}

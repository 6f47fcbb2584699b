package com.mellano.msbase.persistence.elastic.models;

import com.mellano.msbase.persistence.elastic.IAggregations;

/**
 * Asks for the maximum value of one field instead of the matching documents.
 */
public class MaxAggregation implements IAggregations {

    private String field;
    private String type = "max";

    public MaxAggregation(String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public void setField(String field) {
        this.field = field;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }
}

/*
 * Base DTO that holds the optimistic-locking value in cas, kept out of JSON by @JsonIgnore on both
 * the field and the setter.
 */
package com.mellano.msbase.persistence.couchbase.repository.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class BaseCouchbaseDTO implements IBaseCouchbaseDTO {

    @JsonIgnore
    protected String cas;

    public String getOptimisticLockingValue() {
        return cas;
    }

    @JsonIgnore
    public void setOptimisticLockingValue(String optimisticLockingValue) {
        this.cas = optimisticLockingValue;
    }
}

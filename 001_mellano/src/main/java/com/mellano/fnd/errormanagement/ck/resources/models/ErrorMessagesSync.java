package com.mellano.fnd.errormanagement.ck.resources.models;

import com.mellano.msnext.protecteddata.api.ProtectedData;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;

/**
 * The error messages to synchronize (a JSON array of {@link ErrorMessageSync}).
 **/
@ApiModel(description = "The error messages to synchronize ")
@ProtectedData(domain = "errorManagement", version = "1.0.0")
public class ErrorMessagesSync extends ArrayList<ErrorMessageSync> {

    private static final long serialVersionUID = 1L;

    /**
     * Equal to another ErrorMessagesSync holding equal elements in the same order.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Each element prints through its own (masking) toString.
     */
    @Override
    public String toString() {
        return "class ErrorMessagesSync " + super.toString();
    }
}

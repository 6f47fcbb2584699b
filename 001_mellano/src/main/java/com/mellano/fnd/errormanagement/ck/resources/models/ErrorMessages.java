package com.mellano.fnd.errormanagement.ck.resources.models;

import com.mellano.msnext.protecteddata.api.ProtectedData;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;

/**
 * The error messages of a microservice (a JSON array of {@link ErrorMessage}).
 **/
@ApiModel(description = "The error messages of a microservice ")
@ProtectedData(domain = "errorManagement", version = "1.0.0")
public class ErrorMessages extends ArrayList<ErrorMessage> {

    private static final long serialVersionUID = 1L;

    /**
     * Equal to another ErrorMessages holding equal elements in the same order.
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
        return "class ErrorMessages " + super.toString();
    }
}

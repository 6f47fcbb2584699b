package com.mellano.fnd.errormanagement.ck.resources.models;

import com.mellano.msnext.protecteddata.api.ProtectedData;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;

/**
 * The error messages to create or update (a JSON array of {@link ErrorMessagePut}).
 **/
@ApiModel(description = "The error messages to create or update ")
@ProtectedData(domain = "errorManagement", version = "1.0.0")
public class ErrorMessagesPut extends ArrayList<ErrorMessagePut> {

    private static final long serialVersionUID = 1L;

    /**
     * Equal to another ErrorMessagesPut holding equal elements in the same order.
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
        return "class ErrorMessagesPut " + super.toString();
    }
}

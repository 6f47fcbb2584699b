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
}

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
}

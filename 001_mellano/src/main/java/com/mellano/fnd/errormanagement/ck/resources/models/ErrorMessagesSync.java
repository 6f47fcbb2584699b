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
}

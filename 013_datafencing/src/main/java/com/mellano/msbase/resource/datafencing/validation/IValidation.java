/*
 * Contract for a validator: shouldValidate says whether it applies to the given parameters and
 * handler, validate takes a ResponseEntity and returns one, and beforeExecution takes the same
 * inputs.
 */
package com.mellano.msbase.resource.datafencing.validation;

import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.datafencing.handler.IDataFencingHandler;

import org.springframework.http.ResponseEntity;

/**
 * Represents the IValidation
 */
public interface IValidation {

    Boolean shouldValidate(Parameters parameters, IDataFencingHandler handler);

    ResponseEntity validate(Parameters parameters, IDataFencingHandler handler, ResponseEntity responseEntity);

    Boolean beforeExecution(Parameters parameters, IDataFencingHandler handler);
}

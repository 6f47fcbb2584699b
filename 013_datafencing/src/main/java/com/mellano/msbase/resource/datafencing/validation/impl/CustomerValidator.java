/*
 * Applies data fencing for ordinary customers, meaning callers that are not internal, not CSRs and
 * not anonymous. As in AssistedChannelValidator, the handler's executeBeforeDelegate flag decides
 * whether CustomerValidatorHelper checks the parameters before the delegate or the response after
 * it. Each public method hands off to the optional custom validator when the customer hook
 * property is on.
 */
package com.mellano.msbase.resource.datafencing.validation.impl;

import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.datafencing.handler.IDataFencingHandler;
import com.mellano.msbase.resource.datafencing.helper.IAnonymousInformation;
import com.mellano.msbase.resource.datafencing.properties.CustomizationProperties;
import com.mellano.msbase.resource.datafencing.validation.ICsrVerification;
import com.mellano.msbase.resource.datafencing.validation.ICustomCustomerValidator;
import com.mellano.msbase.resource.datafencing.validation.ICustomerValidator;
import com.mellano.msbase.resource.datafencing.validation.IInternalVerification;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/**
 *Basic implementation of user validator for customer only roles
 *
 */
public class CustomerValidator implements ICustomerValidator {

    @Inject
    CustomerValidatorHelper customerValidatorHelper;

    @Inject
    IAnonymousInformation anonymousInformation;

    @Inject
    ICsrVerification csrVerification;

    @Inject
    IInternalVerification internalVerification;

    /**
     * Used only when isHookEnabled returns true.
     */
    @Autowired(required = false)
    ICustomCustomerValidator customCustomerValidator;

	@Inject
	private CustomizationProperties customizationProperties;

    @Override
    public Boolean shouldValidate(Parameters parameters, IDataFencingHandler dataFencingHandler) {
        if(isHookEnabled()){
            return customCustomerValidator.shouldValidate(parameters, dataFencingHandler);
        }
        // Unlike the assisted-channel and anonymous checks, this condition does not look at the
        // handler; it depends only on the kind of caller.
        return !internalVerification.isInternal() && !csrVerification.isCsr() && !anonymousInformation.isAnonymous();
    }

    @Override
    public ResponseEntity validate(Parameters parameters, IDataFencingHandler dataFencingHandler, ResponseEntity responseEntity) {
        if(isHookEnabled()){
            return customCustomerValidator.validate(parameters, dataFencingHandler,responseEntity);
        }
        // The same flag that beforeExecution returns selects the mode, so the two methods agree on
        // when fencing happens.
        if (dataFencingHandler.executeBeforeDelegate().equals(true)){
            customerValidatorHelper.executeBeforeDelegate(dataFencingHandler, parameters);
            return responseEntity;
        }
        else {
            // Here the helper checks the delegate's response, and its result replaces the returned
            // entity.
            return customerValidatorHelper.executeAfterDelegate(responseEntity,dataFencingHandler);
        }
    }

    @Override
    public Boolean beforeExecution(Parameters parameters, IDataFencingHandler dataFencingHandler) {
        if(isHookEnabled()){
            return customCustomerValidator.beforeExecution(parameters, dataFencingHandler);
        }
        // Without a handler, the caller is told not to run the pre-execution step.
        if (dataFencingHandler == null ){
            return false;
        }
        return dataFencingHandler.executeBeforeDelegate();
    }

    protected boolean isHookEnabled(){
        return customizationProperties.isCustomerValidatorHook();
    }

}

/*
 * Applies customer data fencing to a CSR acting for an assisted user and leaves the ID comparison
 * to CustomerValidatorHelper. When the assisted-channel hook property is on, each public method
 * hands off to the optional custom validator. Otherwise the handler's executeBeforeDelegate flag
 * decides whether fencing runs on the request parameters before the delegate or on the response
 * entity after it. beforeExecution reports that same flag.
 */
package com.mellano.msbase.resource.datafencing.validation.impl;

import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.datafencing.handler.IDataFencingHandler;
import com.mellano.msbase.resource.datafencing.helper.IAnonymousInformation;
import com.mellano.msbase.resource.datafencing.properties.CustomizationProperties;
import com.mellano.msbase.resource.datafencing.validation.IAssistedChannelValidator;
import com.mellano.msbase.resource.datafencing.validation.ICsrVerification;
import com.mellano.msbase.resource.datafencing.validation.ICustomAssistedChannelValidator;
import com.mellano.msbase.resource.datafencing.validation.IInternalVerification;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/**
 * Basic implementation of assisted channel validator
 *
 */
public class AssistedChannelValidator implements IAssistedChannelValidator{

	@Inject
	protected ICsrVerification csrVerification;
	@Inject
	protected IInternalVerification internalVerification;
	@Inject
	protected IAnonymousInformation anonymousInformation;

	@Inject
	CustomerValidatorHelper customerValidatorHelper;

	@Autowired(required = false)
	ICustomAssistedChannelValidator iCustomAssistedChannelValidator;

	@Inject
	private CustomizationProperties customizationProperties;

	@Override
	public Boolean shouldValidate(Parameters parameters, IDataFencingHandler dataFencingHandler){
		if(isHookEnabled()){
			return iCustomAssistedChannelValidator.shouldValidate(parameters, dataFencingHandler);
		}
		// Requires a handler, a caller that is not internal, a CSR, an assisted user and a request
		// that is not anonymous. Since isCsr must already be true, the bracketed term comes down
		// to isAssistedUser.
		return dataFencingHandler != null && !internalVerification.isInternal() && csrVerification.isCsr() && (!csrVerification.isCsr()||csrVerification.isAssistedUser()) && !anonymousInformation.isAnonymous();
	}


	@Override
	public ResponseEntity validate(Parameters parameters, IDataFencingHandler dataFencingHandler, ResponseEntity responseEntity) {
		if (isHookEnabled()) {
			return iCustomAssistedChannelValidator.validate(parameters, dataFencingHandler, responseEntity);
		}
		// In before-delegate mode the parameters are checked and the response is returned as
		// received. In after-delegate mode the result is whatever the helper returns for the
		// response.
		if (dataFencingHandler.executeBeforeDelegate().equals(true)) {
			customerValidatorHelper.executeBeforeDelegate(dataFencingHandler, parameters);
			return responseEntity;
		} else {
			return customerValidatorHelper.executeAfterDelegate(responseEntity, dataFencingHandler);
		}
	}

	@Override
	public Boolean beforeExecution(Parameters parameters, IDataFencingHandler dataFencingHandler){
		if(isHookEnabled()){
			return iCustomAssistedChannelValidator.beforeExecution(parameters, dataFencingHandler);
		}
		// Without a handler there is no pre-execution step.
		if(dataFencingHandler == null){
			return false;
		}
		return dataFencingHandler.executeBeforeDelegate();
	}


	protected boolean isHookEnabled(){
		return customizationProperties.isAssistedChannelValidatorHook();
	}

}

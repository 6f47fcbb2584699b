/*
 * Decides whether anonymous data fencing applies and, if so, checks that the customer who owns a
 * resource matches the customer behind the request, throwing DataFencingInvalidCustomerException
 * when they differ. When the anonymous hook property is on, shouldValidate, validate and
 * beforeExecution hand off to the optional custom validator. Otherwise validate finds the
 * resource's customer through an IRetrieveCustomer chosen by entity class from retrieveCustomerMap
 * and compares it with an anonymous ID. For a related-party login that carries an anonymous
 * header, it checks the header anonymous ID and then the authenticated customer ID.
 */
package com.mellano.msbase.resource.datafencing.validation.impl;

import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.datafencing.fetching.CustomerDtoInputContext;
import com.mellano.msbase.resource.datafencing.fetching.IRetrieveCustomer;
import com.mellano.msbase.resource.datafencing.handler.IDataFencingHandler;
import com.mellano.msbase.resource.datafencing.handler.IRelatedPartyHandler;
import com.mellano.msbase.resource.datafencing.helper.IAnonymousInformation;
import com.mellano.msbase.resource.datafencing.properties.CustomizationProperties;
import com.mellano.msbase.resource.datafencing.validation.IAnonymousContext;
import com.mellano.msbase.resource.datafencing.validation.IAnonymousValidator;
import com.mellano.msbase.resource.datafencing.validation.ICsrVerification;
import com.mellano.msbase.resource.datafencing.validation.ICustomAnonymousValidator;
import com.mellano.msbase.resource.datafencing.validation.IInternalVerification;
import com.mellano.msbase.resource.datafencing.validation.IRetrieveCustomerInformation;
import com.mellano.msbase.resource.datafencing.validation.exception.DataFencingInvalidCustomerException;

import java.util.Map;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Basic validation of anonymous scenarios 
 *
 */
public class AnonymousValidator implements IAnonymousValidator{

	@Inject
	protected IRetrieveCustomerInformation customerInformation;
	@Inject
	protected IAnonymousInformation anonymousInformation;
	@Inject
	protected ICsrVerification csrVerification;
	@Inject
	protected IInternalVerification internalVerification;
	/**
	 * Keyed by entity class; an empty map or a missing entry means no lookup, and the resource
	 * customer ID stays null.
	 */
	@Inject
	protected Map<Class, IRetrieveCustomer> retrieveCustomerMap;

	/**
	 * Used only when isHookEnabled returns true.
	 */
	@Autowired(required = false)
	ICustomAnonymousValidator customAnonymousValidator;
	@Inject
	private CustomizationProperties customizationProperties;


	@Override
	public Boolean shouldValidate(Parameters parameters, IDataFencingHandler dataFencingHandler){
		if(isHookEnabled()){
			return customAnonymousValidator.shouldValidate(parameters, dataFencingHandler);
		}
		// Applies only when there is a handler and the caller is neither internal nor a CSR.
		return dataFencingHandler != null && !internalVerification.isInternal() && !csrVerification.isCsr();
	}

	@Override
	public ResponseEntity validate(Parameters parameters, IDataFencingHandler dataFencingHandler, ResponseEntity responseEntity){
		if(isHookEnabled()){
			return customAnonymousValidator.validate(parameters, dataFencingHandler, responseEntity);
		}

		// A plain anonymous request takes priority; the login path is tried only when isAnonymous
		// is false.
		if (anonymousInformation.isAnonymous()) {
			validateAnonymous(dataFencingHandler, parameters, new AnonymousContext(true));
		} else if (isAnonymousLogin(dataFencingHandler, parameters)) {
			// The cast holds because isAnonymousLogin is true only for IRelatedPartyHandler
			// instances.
			anonymousLogin((IRelatedPartyHandler) dataFencingHandler, parameters);
		}

		// Validation either throws or passes; the response entity is never replaced on this path.
		return null;
	}

	@Override
	public Boolean beforeExecution(Parameters parameters, IDataFencingHandler dataFencingHandler){
		if(isHookEnabled()){
			return customAnonymousValidator.beforeExecution(parameters, dataFencingHandler);
		}
		return true;
	}

	@Override
	public void validateCustomer(String resourceCustomerId, IAnonymousContext anonymousContext) {
		String tokenCustomerId = retrieveCustomerId(anonymousContext);
		compareCustomers(anonymousContext, resourceCustomerId, tokenCustomerId);
	}


	protected boolean isAnonymousLogin(IDataFencingHandler dataFencingHandler, Parameters parameters) {
		if(dataFencingHandler instanceof IRelatedPartyHandler) {
			// True only when the header anonymous ID is non-empty and the handler reports this
			// request as a login.
			if(!StringUtils.isEmpty(anonymousInformation.anonymousIdFromHeader()) && ((IRelatedPartyHandler) dataFencingHandler).isLogin(parameters)){
				return true;
			}
		}

		return false;
	}


	protected void anonymousLogin(IRelatedPartyHandler dataFencingHandler, Parameters parameters) {

		// The customer found from the input context must first equal the header anonymous ID. Then
		// the handler's customer ID must equal the authenticated customer ID, because
		// AnonymousContext(false) makes retrieveCustomerId use customerInformation.getCustomerId.
		validateAnonymous(dataFencingHandler, parameters, new AnonymousContext(true, true));
		validateCustomer(dataFencingHandler.getCustomerId(parameters),new AnonymousContext(false));
	}


	protected void validateAnonymous(IDataFencingHandler dataFencingHandler, Parameters parameters, IAnonymousContext anonymousContext) {
		// Handlers whose input context is not a CustomerDtoInputContext skip the check with no
		// exception; the context is fetched twice, once for the type test and once for the lookup.
		if(dataFencingHandler.getCustomerInputContext(parameters) instanceof CustomerDtoInputContext) {
			String customerIdResult = retrieveAnonymousCustomer((CustomerDtoInputContext) dataFencingHandler.getCustomerInputContext(parameters));
			validateCustomer(customerIdResult, anonymousContext);
		}
	}


	protected String retrieveAnonymousCustomer(CustomerDtoInputContext customerDtoInputContext) {
		String customerIdResult = null;
		// Marks the context as anonymous before the retrieval service runs.
		customerDtoInputContext.setAnonymous(true);
		IRetrieveCustomer retrieveCustomer = retrieveCustomerService(customerDtoInputContext.retrieveEntityClass());
		// With no service for the entity class, null goes on to compareCustomers as the resource
		// customer ID.
		if (retrieveCustomer != null) {
			customerIdResult = retrieveCustomer.execute(customerDtoInputContext);
		}

		return customerIdResult;
	}

	protected IRetrieveCustomer retrieveCustomerService(Class<?> entityClass) {
		return !CollectionUtils.isEmpty(retrieveCustomerMap) ? retrieveCustomerMap.get(entityClass) : null;
	}
	

	protected void compareCustomers(IAnonymousContext anonymousContext, String resourceCustomerId, String tokenCustomerId) {

		// A non-anonymous context with an empty token ID fails at once. Otherwise the IDs must
		// match exactly, so token "A1" against resource "a1" throws.
		if (!anonymousContext.getAnonymous() && StringUtils.isEmpty(tokenCustomerId)) {
			throw new DataFencingInvalidCustomerException("Context customer ID cannot be empty", tokenCustomerId);
		}
		else if (!tokenCustomerId.equals(resourceCustomerId)) {
			throwNotEqualException(tokenCustomerId, resourceCustomerId);
		}
	}
	

	protected String retrieveCustomerId(IAnonymousContext anonymousContext) {

		// Despite its name, this holds an ID value: the header anonymous ID or the regular one,
		// chosen by the context flag.
		String fromHeader = anonymousContext.getFromHeader() ? anonymousInformation.anonymousIdFromHeader() : anonymousInformation.anonymousId();
		// Non-anonymous contexts ignore that value and use the authenticated customer ID.
		return anonymousContext.getAnonymous() ? fromHeader : customerInformation.getCustomerId();
	}

	protected void throwNotEqualException(String tokenCustomerId, String resourceCustomerId) {

		// This exception carries the resource customer ID, while the empty-ID case carries the
		// token ID.
		throw new DataFencingInvalidCustomerException(String.format("Context customer ID %s cannot access resource of customer ID %s",
                tokenCustomerId, resourceCustomerId), resourceCustomerId);
	}

	protected boolean isHookEnabled(){
		// validateCustomer does not consult this switch; only the three interface entry points do.
		return customizationProperties.isAnonymousValidatorHook();
	}

}

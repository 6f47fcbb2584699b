/*
 * Chooses the validators that data fencing runs. When the customization properties turn on custom
 * validators, the list comes from the optional custom validator bean. Otherwise the list is built
 * from the three injected default validators.
 */
package com.mellano.msbase.resource.datafencing.validation.impl;

import com.mellano.msbase.resource.datafencing.properties.CustomizationProperties;
import com.mellano.msbase.resource.datafencing.validation.IAnonymousValidator;
import com.mellano.msbase.resource.datafencing.validation.IAssistedChannelValidator;
import com.mellano.msbase.resource.datafencing.validation.ICustomValidators;
import com.mellano.msbase.resource.datafencing.validation.ICustomerValidator;
import com.mellano.msbase.resource.datafencing.validation.IDataFencing;
import com.mellano.msbase.resource.datafencing.validation.IValidation;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Responsible to determine which validations to run.
 */
public class DataFencing implements IDataFencing {

	@Inject
	private ICustomerValidator customerValidator;

	@Inject
	private IAnonymousValidator anonymousValidator;

	@Inject
	private IAssistedChannelValidator assistedChannelValidator;

	/**
	 * Custom validators, used instead of the default ones when enabled in the customization properties
	 */
	@Autowired(required = false)
	private ICustomValidators customValidators;

	@Inject
	private CustomizationProperties customizationProperties;


	/**
	 * @inheritDoc
	 */
	@Override
	public List<IValidation> getValidators() {

		// Only one source is consulted. With the flag on, the default validators are ignored, and
		// with it off, the custom bean is never read.
		if (customizationProperties.isCustomValidators()) {
			return customValidators.getValidators();
		} else {
			// The default order is anonymous, then customer, then assisted channel. Arrays.asList
			// returns a fixed-size list, so callers cannot add or remove entries.
			return Arrays
					.asList(anonymousValidator, customerValidator
							,assistedChannelValidator);
		}
	}

}

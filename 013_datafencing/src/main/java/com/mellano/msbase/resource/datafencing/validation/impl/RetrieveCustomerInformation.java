/*
 * Supplies customer identity and claims to data fencing. The id and sales channel come from the
 * injected customer information wrapper. Claims come from the security wrapper's initiator
 * authorization claims when that optional bean exists, and otherwise from the customer information
 * data. The assisted-user check asks ABAC first and reads those claims only without it.
 */
package com.mellano.msbase.resource.datafencing.validation.impl;

import com.mellano.msb.wrapper.IABAC;
import com.mellano.msb.wrapper.ICustomerInformation;
import com.mellano.msb.wrapper.IMsbWrapperSecurity;
import com.mellano.msbase.resource.datafencing.properties.CommonProperties;
import com.mellano.msbase.resource.datafencing.validation.IRetrieveCustomerInformation;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Responsible in retrieving the customer information from MSB
 */
public class RetrieveCustomerInformation implements IRetrieveCustomerInformation {

	@Inject
	private ICustomerInformation customerInformation;

	@Inject
	private CommonProperties commonProperties;

	@Inject
	private Optional<IMsbWrapperSecurity> msbWrapperSecurity;

	@Inject
	private Optional<IABAC> abac;

	/**
	 * @inheritDoc
	 */
	@Override
	public String getSalesChannel() {
		return customerInformation.salesChannel();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public String getCustomerId() {
		return customerInformation.customerId();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Boolean isAssistedUser() {

		// With ABAC present, the configured on-behalf claim name is checked as a role, and the
		// claims map is not consulted.
		if (abac.isPresent()) {
			return abac.get().isInRole(Arrays.asList(commonProperties.getOnBehalfClaim()));
		}

		// The value of the entry whose key equals the on-behalf claim is turned into text and
		// parsed with Boolean.valueOf. For example, Boolean true or "TRUE" gives true, while
		// "yes", 1 or a null value ("null") gives false.
		Optional<Boolean> isAssistedUser = getCustomerInformation().entrySet().
				stream()
				.filter(pair -> pair.getKey().equals(commonProperties.getOnBehalfClaim()))
				.findFirst()
				.map(p -> Boolean.valueOf(String.valueOf(p.getValue())));
		// No matching claim entry means not assisted.
		return isAssistedUser.orElse(false);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Map<String, Object> getCustomerInformation() {

		// The security wrapper's claims take precedence whenever that bean is injected.
		if ( msbWrapperSecurity.isPresent() ) {
			return msbWrapperSecurity.get().getInitiatorAuthorizationClaims();
		}

		return customerInformation.getCustomerInformationData();
	}

}

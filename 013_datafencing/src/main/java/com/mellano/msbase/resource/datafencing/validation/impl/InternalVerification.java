/*
 * Decides whether the current user is internal. It first reads the "internal" entry of the
 * customer information claims. Only when that entry is absent does it fall back to a role check.
 * The role check asks the ABAC library when present, or otherwise looks for the configured
 * internal role name in the "roles" claim list.
 */
package com.mellano.msbase.resource.datafencing.validation.impl;

import com.mellano.msb.wrapper.IABAC;
import com.mellano.msbase.resource.datafencing.properties.CommonProperties;
import com.mellano.msbase.resource.datafencing.validation.IInternalVerification;
import com.mellano.msbase.resource.datafencing.validation.IRetrieveCustomerInformation;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Responsible to determine if a user is internal, from the claim or from the internal role
 */
public class InternalVerification implements IInternalVerification {

	private static final Logger LOGGER =
			LoggerFactory.getLogger(InternalVerification.class);
	private static final String INTERNAL = "internal";
	private static final String ROLES = "roles";

	@Inject
	private CommonProperties commonProperties;

	@Inject
	private IRetrieveCustomerInformation customerInformation;

	/**
	 * ABAC library
	 */
	@Inject
	private Optional<IABAC> abac;

	/**
	 * @inheritDoc
	 */
	@Override
	public Boolean isInternal() {
		// The claim value is cast to Boolean, so it has to be stored as a Boolean and not as text.
		Boolean fromClaim =
				(Boolean) customerInformation
						.getCustomerInformation().get(INTERNAL);
		// Only a missing claim falls through to the role check. An explicit false returns false
		// without checking roles.
		if (fromClaim == null) {
			return checkRole();
		}
		return BooleanUtils.isTrue(fromClaim);
	}

	private Boolean checkRole() {
		if (abac.isPresent()) {
			LOGGER.debug("Checking from Cache if user is CSR");
			// When ABAC is present, the roles claim is never read, and ABAC alone decides for the
			// single configured role name.
			return abac.get().isInRole(Arrays.asList(commonProperties.getInternalRoleName()));
		}
		List<String> roles =
				(List<String>) customerInformation.getCustomerInformation().get(ROLES);

		// A missing or empty roles list means not internal.
		if (CollectionUtils.isEmpty(roles)) {
			return false;
		}

		return roles.contains(commonProperties.getInternalRoleName());
	}


}

package com.mellano.msbase.resource.datafencing.detectcsr;

import com.mellano.msb.resources.interfaces.datafencing.ICsrManagement;

import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * The implementation of the {@link ICsrManagement} Class.
 *
 */
public class CsrManagement implements ICsrManagement {

	/**
	 * True when any CSR role appears among the customer's roles, e.g. [A, B] against [B] gives
	 * true. Null or empty customer roles give false; csrRoles must not be null.
	 */
	public boolean isAssistanceChannel(List<String> csrRoles, List<String> customerRoles) {
		if (CollectionUtils.isEmpty(customerRoles))
			return false;

		else
			// Check if any CSR role matches the customer's roles
			return (csrRoles.stream().anyMatch(customerRoles::contains));
	}
}

package com.mellano.msb.resources.interfaces.datafencing;

import java.util.List;

/**
 * Detects whether a user acts through an assisted channel (as a CSR).
 */
public interface ICsrManagement {

	/**
	 * @param csrRoles the roles that mark a CSR
	 * @param customerRoles the roles of the user
	 * @return true if the user has any of the CSR roles
	 */
	boolean isAssistanceChannel(List<String> csrRoles, List<String> customerRoles);
}

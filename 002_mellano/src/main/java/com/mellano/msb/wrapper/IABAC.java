package com.mellano.msb.wrapper;

import java.util.List;

/**
 * Attribute based access control of the current caller.
 */
public interface IABAC {

	/**
	 * @param roles the roles to look for
	 * @return true if the caller has any of the given roles
	 */
	boolean isInRole(List<String> roles);
}

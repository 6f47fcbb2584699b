/*
 * Subtype of ErrormanagementServiceApi with no added operations, used as the retrying client's
 * type.
 */
package com.mellano.fnd.errormanagement.ck.resources.interfaces;

public interface ErrormanagementServiceApiWithRetry extends ErrormanagementServiceApi {
	
}

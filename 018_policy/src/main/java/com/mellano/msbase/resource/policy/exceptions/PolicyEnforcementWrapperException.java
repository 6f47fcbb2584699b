/*
 * Unchecked exception that carries a message and the underlying cause, so failures can propagate
 * without being declared.
 */
package com.mellano.msbase.resource.policy.exceptions;

public class PolicyEnforcementWrapperException extends RuntimeException {

	private static final long serialVersionUID = 7566825432124210766L;

	public PolicyEnforcementWrapperException(String message, Throwable cause) {
		super(message, cause);
	}

}

/*
 * Unchecked exception for failures while executing a policy, built with a message and an optional
 * cause.
 */
package com.mellano.msbase.resource.policy.exceptions;

public class PolicyExecutionException extends RuntimeException {

	private static final long serialVersionUID = -3885825479042608841L;

	public PolicyExecutionException(String message) {
		// Passes a null cause, so getCause() returns null when only a message is given.
		this(message, null);
	}

	public PolicyExecutionException(String message, Throwable cause) {
		super(message, cause);
	}

}

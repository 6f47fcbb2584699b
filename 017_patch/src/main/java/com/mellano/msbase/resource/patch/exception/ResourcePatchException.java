/*
 * Unchecked exception used by the patch code to wrap reflection failures and report invalid
 * property names, so callers need not declare it; each constructor passes its arguments unchanged
 * to RuntimeException's matching one.
 */
package com.mellano.msbase.resource.patch.exception;

/**
 * The {@link ResourcePatchException} defines the not checked exception thrown by resource patch library. 
 */
public class ResourcePatchException extends RuntimeException {

	private static final long serialVersionUID = 1L;

  public ResourcePatchException() {
    super();
  }

  public ResourcePatchException(String message) {
	    super(message);
  }
  
  public ResourcePatchException(String message, Throwable cause) {
		super(message, cause);
	}

  public ResourcePatchException(Throwable cause) {
		super(cause);
	}

protected ResourcePatchException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}

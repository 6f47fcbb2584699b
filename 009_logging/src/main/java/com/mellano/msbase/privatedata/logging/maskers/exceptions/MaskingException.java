/*
 * Checked exception that carries only a message; it adds no fields or behavior of its own.
 */
package com.mellano.msbase.privatedata.logging.maskers.exceptions;

/**
 * Masking Exception
 */
public class MaskingException extends Exception{

	private static final long serialVersionUID = 1L;

	public MaskingException (final String message) {
        super(message);
    }
}

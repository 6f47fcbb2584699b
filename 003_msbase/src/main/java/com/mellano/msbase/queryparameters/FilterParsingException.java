package com.mellano.msbase.queryparameters;

/**
 * This FilterParsingException can be thrown when there is an error in parsing the filter parameter.  
 */
public class FilterParsingException extends RuntimeException {

	/**
	 * Unchecked, so parse failures propagate without throws clauses.
	 */
	private static final long serialVersionUID = 3983742177651024198L;
	
	public FilterParsingException(String msg) {
		super(msg);
	}
}

package com.mellano.msbase.persistence.couchbase.cbkc;

/**
 * Unchecked exception signalling that the document was already published.
 */
public class DocumentAlreadyPublishedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DocumentAlreadyPublishedException() {
		super();
	}
	/**
	 * Exception indicating the document was already published
	 * @param message the detail message
	 */
	public DocumentAlreadyPublishedException(final String message) {
		super(message);
	}

}

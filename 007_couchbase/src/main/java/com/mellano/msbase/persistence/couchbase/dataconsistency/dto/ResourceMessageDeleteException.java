/*
 * Unchecked exception that carries the id of the entity whose delete failed along with the
 * message.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.dto;

public class ResourceMessageDeleteException  extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private  String failedEntityId;
	
	/**
	 * The second argument becomes the exception message, and the first is stored so that handlers
	 * can read it through getFailedEntityId.
	 */
	public ResourceMessageDeleteException(String failedEntityId , String errorfutureReturnedsMessage){
		super(errorfutureReturnedsMessage);
		this.failedEntityId = failedEntityId;
	}

	public String getFailedEntityId() {
		return failedEntityId;
	}

	public void setFailedEntityId(String failedEntityId) {
		this.failedEntityId = failedEntityId;
	}
	

}

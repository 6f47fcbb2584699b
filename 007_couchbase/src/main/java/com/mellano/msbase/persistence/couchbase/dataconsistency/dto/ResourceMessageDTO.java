/*
 * Carries one event in its deserialized form, with source and destination held as IAbstractDTO
 * objects, unlike ResourceMessageRawDTO, where they stay JSON. Each member is a plain field behind
 * a getter and setter taken from IResourceMessageDTO, and nothing is validated or copied. The
 * provider tests read this form through DataConsistencyEventsProvider and cast getSource to the
 * resource class.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.dto;

import com.mellano.msb.repository.interfaces.dataconsistency.IAbstractDTO;
import com.mellano.msb.repository.interfaces.dataconsistency.IResourceMessageDTO;

import java.util.Map;

/**
 * One data-consistency event of a resource document, with the resource's state as source or
 * destination.
 */
public class ResourceMessageDTO implements IResourceMessageDTO {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String deserializationType;
	/**
	 * optimisticLockingValue and messageOptimisticLockingValue are independent fields; setting one
	 * leaves the other untouched.
	 */
	private String optimisticLockingValue;
	private String messageId;
	private String messageOptimisticLockingValue;
	private String type;
	/**
	 * A primitive long, so an event with no date reads as 0 rather than null.
	 */
	private long date;
	/**
	 * Typed as the interface, so these fields hold whichever concrete DTO the caller puts in.
	 */
	private IAbstractDTO source;
	private IAbstractDTO destination;
	/**
	 * Header values here are Strings, whereas the container's kafkaHeaders map holds Object
	 * values. The getter returns the stored map itself, not a copy.
	 */
	private Map<String, String> headers;
	private String cbkc;

	@Override
	public String getDeserializationType() {
		return deserializationType;
	}

	@Override
	public void setDeserializationType(String deserializationType) {
		this.deserializationType = deserializationType;
	}

	@Override
	public String getOptimisticLockingValue() {
		return optimisticLockingValue;
	}

	@Override
	public void setOptimisticLockingValue(String optimisticLockingValue) {
		this.optimisticLockingValue = optimisticLockingValue;
	}

	@Override
	public String getMessageId() {
		return messageId;
	}

	@Override
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	@Override
	public String getMessageOptimisticLockingValue() {
		return messageOptimisticLockingValue;
	}

	@Override
	public void setMessageOptimisticLockingValue(String messageOptimisticLockingValue) {
		this.messageOptimisticLockingValue = messageOptimisticLockingValue;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public long getDate() {
		return date;
	}

	@Override
	public void setDate(long date) {
		this.date = date;
	}

	@Override
	public IAbstractDTO getSource() {
		return source;
	}

	@Override
	public void setSource(IAbstractDTO source) {
		this.source = source;
	}

	@Override
	public IAbstractDTO getDestination() {
		return destination;
	}

	@Override
	public void setDestination(IAbstractDTO destination) {
		this.destination = destination;
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	@Override
	public String getCbkc() {
		return cbkc;
	}

	@Override
	public void setCbkc(String cbkc) {
		this.cbkc = cbkc;
	}
}

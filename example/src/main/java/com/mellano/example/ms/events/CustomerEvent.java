/*
 * Holds a customer name and the message key that getMessageKey gives out as an IMessageModel; the
 * no-argument constructor and setters let a message be bound into it.
 */
package com.mellano.example.ms.events;

import com.mellano.msb.asyncmessaging.tmf.message.intf.IMessageModel;

/**
 * An event about a customer; its message key makes it idempotent.
 */
public class CustomerEvent implements IMessageModel {

	/**
	 * The value getMessageKey returns.
	 */
	private String messageKey;
	private String name;

	public CustomerEvent() {
	}

	public CustomerEvent(String messageKey, String name) {
		this.messageKey = messageKey;
		this.name = name;
	}

	@Override
	public String getMessageKey() {
		return messageKey;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

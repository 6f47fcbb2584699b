package com.mellano.msbase.async.idempotency;

import com.mellano.msb.asyncmessaging.tmf.message.intf.IMessageModel;

/**
 * A message of the tests, keyed by its message key.
 */
public class TestEvent implements IMessageModel {

	private String messageKey;

	@Override
	public String getMessageKey() {
		return messageKey;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}
}

package com.mellano.msb.asyncmessaging.tmf.message.intf;

/**
 * A message model identified by its message key.
 */
public interface IMessageModel {

    /**
     * @return the key that identifies the message
     */
    String getMessageKey();
}

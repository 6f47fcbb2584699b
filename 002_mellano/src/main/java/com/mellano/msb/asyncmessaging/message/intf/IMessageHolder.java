package com.mellano.msb.asyncmessaging.message.intf;

/**
 * Envelope of an asynchronous message: the payload and the metadata of its event.
 */
public interface IMessageHolder {

    /**
     * @return the message payload
     */
    Object getPayload();

    /**
     * @return the metadata of the event, or null
     */
    IEventMetadata getEventMetadata();
}

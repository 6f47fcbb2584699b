package com.mellano.msb.asyncmessaging.message.intf;

/**
 * Metadata of an event carried by a message holder.
 */
public interface IEventMetadata {

    /**
     * @return the unique id of the event
     */
    String getEventID();
}

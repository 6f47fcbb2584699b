package com.mellano.msb.asyncmessaging.tmf.message.intf;

/**
 * A TMF event envelope: the event id and the event it carries.
 */
public interface ITmfMessage {

    /**
     * @return the id of the event, or null
     */
    String getEventId();

    /**
     * @return the event carried by this message
     */
    IMessageModel getEvent();
}

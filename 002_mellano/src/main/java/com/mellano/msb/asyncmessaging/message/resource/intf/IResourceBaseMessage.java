package com.mellano.msb.asyncmessaging.message.resource.intf;

/**
 * A message about a resource, typed by name.
 */
public interface IResourceBaseMessage {

    /**
     * @return the type of the message
     */
    String getType();
}

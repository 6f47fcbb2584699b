/*
 * Converts a list of IMessage into an ErrorMessagesSync collection by passing each message through
 * the single-message sync mapper and keeping the list order.
 */
package com.mellano.msbase.resource.i18n.gateways.implementation.mappers;

import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessagesSync;
import com.mellano.msbase.resource.i18n.gateways.interfaces.mappers.IMapIMessageToErrorMessageSync;
import com.mellano.msbase.resource.i18n.gateways.interfaces.mappers.IMapIMessagesToErrorMessagesSync;
import com.mellano.msbase.resource.i18n.message.IMessage;

import java.util.List;
import java.util.stream.Collectors;

public class MapIMessagesToErrorMessagesSync implements IMapIMessagesToErrorMessagesSync {

    private final IMapIMessageToErrorMessageSync mapIMessageToErrorMessageSync;

    public MapIMessagesToErrorMessagesSync(final IMapIMessageToErrorMessageSync mapIMessageToErrorMessageSync) {

        this.mapIMessageToErrorMessageSync = mapIMessageToErrorMessageSync;
    }

    @Override
    public ErrorMessagesSync map(final List<IMessage> messages) {

        // The list is streamed directly, so it must not be null; an empty list gives an empty
        // ErrorMessagesSync. For toCollection, ErrorMessagesSync must be a mutable Collection with
        // a no-argument constructor.
        return messages.stream()
                .map(mapIMessageToErrorMessageSync::map)
                .collect(Collectors.toCollection(ErrorMessagesSync::new));
    }
}

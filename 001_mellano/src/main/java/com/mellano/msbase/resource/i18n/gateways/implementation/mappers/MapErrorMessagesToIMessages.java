/*
 * Maps an ErrorMessages collection to a list of IMessage by applying the single-message mapper to
 * each element in order; a null or empty collection yields an empty list.
 */
package com.mellano.msbase.resource.i18n.gateways.implementation.mappers;

import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessages;
import com.mellano.msbase.resource.i18n.gateways.interfaces.mappers.IMapErrorMessageToIMessage;
import com.mellano.msbase.resource.i18n.gateways.interfaces.mappers.IMapErrorMessagesToIMessages;
import com.mellano.msbase.resource.i18n.message.IMessage;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class MapErrorMessagesToIMessages implements IMapErrorMessagesToIMessages {

    private final IMapErrorMessageToIMessage mapErrorMessageToIMessage;

    public MapErrorMessagesToIMessages(final IMapErrorMessageToIMessage mapErrorMessageToIMessage) {

        this.mapErrorMessageToIMessage = mapErrorMessageToIMessage;
    }

    @Override
    public List<IMessage> map(ErrorMessages errMessages) {

        // CollectionUtils.isEmpty is true for null as well as for an empty collection, so a
        // missing payload never reaches the stream.
        if (CollectionUtils.isEmpty(errMessages)) {
            // This list is immutable, so callers must not add to the result.
            return Collections.emptyList();
        }
        return errMessages.stream()
                .map(mapErrorMessageToIMessage::map)
                .collect(Collectors.toList());
    }
}

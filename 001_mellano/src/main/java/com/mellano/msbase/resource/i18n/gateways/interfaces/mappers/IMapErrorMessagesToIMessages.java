/*
 * Contract for converting an ErrorMessages collection into a list of IMessage, one entry per
 * element.
 */
package com.mellano.msbase.resource.i18n.gateways.interfaces.mappers;

import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessages;
import com.mellano.msbase.resource.i18n.message.IMessage;

import java.util.List;

public interface IMapErrorMessagesToIMessages {

    List<IMessage> map(ErrorMessages errMessages);
}

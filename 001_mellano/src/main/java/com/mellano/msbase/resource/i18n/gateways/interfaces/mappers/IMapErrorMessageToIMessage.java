/*
 * Contract for converting one ErrorMessage model into an IMessage, implemented by
 * MapErrorMessageToIMessage.
 */
package com.mellano.msbase.resource.i18n.gateways.interfaces.mappers;

import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessage;
import com.mellano.msbase.resource.i18n.message.IMessage;

public interface IMapErrorMessageToIMessage {

    IMessage map(ErrorMessage errMessage);
}

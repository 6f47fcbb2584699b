/*
 * Contract for converting one IMessage into an ErrorMessageSync model, the reverse of the
 * error-message mapper.
 */
package com.mellano.msbase.resource.i18n.gateways.interfaces.mappers;

import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessageSync;
import com.mellano.msbase.resource.i18n.message.IMessage;

public interface IMapIMessageToErrorMessageSync {

    ErrorMessageSync map(IMessage message);
}

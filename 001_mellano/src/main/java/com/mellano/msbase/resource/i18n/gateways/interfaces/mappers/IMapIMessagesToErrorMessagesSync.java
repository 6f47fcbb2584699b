/*
 * Contract for converting a list of IMessage into an ErrorMessagesSync collection, one entry per
 * message.
 */
package com.mellano.msbase.resource.i18n.gateways.interfaces.mappers;

import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessagesSync;
import com.mellano.msbase.resource.i18n.message.IMessage;

import java.util.List;

public interface IMapIMessagesToErrorMessagesSync {

    ErrorMessagesSync map(List<IMessage> messages);
}

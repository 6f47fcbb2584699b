/*
 * Contract for pushing a list of IMessage entries to be synchronized.
 */
package com.mellano.msbase.resource.i18n.gateways.interfaces;

import com.mellano.msbase.resource.i18n.message.IMessage;

import java.util.List;

public interface ISyncMessagesService {

    void syncMessages(List<IMessage> messages);
}

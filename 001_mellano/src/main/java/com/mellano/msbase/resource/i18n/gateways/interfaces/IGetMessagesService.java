/*
 * Contract for fetching IMessage entries limited to the given set of locales.
 */
package com.mellano.msbase.resource.i18n.gateways.interfaces;

import com.mellano.msbase.resource.i18n.message.IMessage;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public interface IGetMessagesService {

    List<IMessage> getMessages(Set<Locale> locales);
}

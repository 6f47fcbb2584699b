/*
 * Builds an ErrorMessageSync from an IMessage through its fluent setters, which is the reverse of
 * the error-message mapping, and turns the Locale back into a language tag string with
 * Utils.toLanguageTag.
 */
package com.mellano.msbase.resource.i18n.gateways.implementation.mappers;

import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessageSync;
import com.mellano.msbase.resource.i18n.gateways.interfaces.mappers.IMapIMessageToErrorMessageSync;
import com.mellano.msbase.resource.i18n.message.IMessage;
import com.mellano.msbase.resource.i18n.utils.Utils;

public class MapIMessageToErrorMessageSync implements IMapIMessageToErrorMessageSync {

    @Override
    public ErrorMessageSync map(final IMessage message) {

        return new ErrorMessageSync()
                .msgkey(message.getMessageKey())
                .msgvalue(message.getMessageValue())
                .locale(Utils.toLanguageTag(message.getLocale()));
    }
}

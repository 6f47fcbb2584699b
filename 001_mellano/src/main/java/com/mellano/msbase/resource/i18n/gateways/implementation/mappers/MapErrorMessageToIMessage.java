/*
 * Turns one ErrorMessage from the error-management models into an IMessage by copying its key,
 * value and locale tag onto an instance drawn from a Spring ObjectProvider.
 */
package com.mellano.msbase.resource.i18n.gateways.implementation.mappers;

import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessage;
import com.mellano.msbase.resource.i18n.gateways.interfaces.mappers.IMapErrorMessageToIMessage;
import com.mellano.msbase.resource.i18n.message.IMessage;

import org.springframework.beans.factory.ObjectProvider;

public class MapErrorMessageToIMessage implements IMapErrorMessageToIMessage {

    private final ObjectProvider<IMessage> messageProvider;

    public MapErrorMessageToIMessage(final ObjectProvider<IMessage> messageProvider) {

        this.messageProvider = messageProvider;
    }

    @Override
    public IMessage map(ErrorMessage errMessage) {

        // The IMessage comes from the container, so its implementation and scope are set by bean
        // configuration.
        var message = messageProvider.getObject();
        message.setMessageKey(errMessage.getMsgkey());
        message.setMessageValue(errMessage.getMsgvalue());
        // The locale arrives as a language tag string; LocalizedMessage parses it with
        // Locale.forLanguageTag, so "en-US" yields Locale.US.
        message.setLocaleForLanguageTag(errMessage.getLocale());
        return message;
    }

}

package com.mellano.msbase.resource.i18n.messageloader;

import com.mellano.msbase.resource.i18n.message.IMessage;

import java.util.List;

/**
 * Allows loading message entries from different resources.
 */
public interface IMessageLoader {

    List<IMessage> load();
}

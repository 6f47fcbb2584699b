package com.mellano.msb.resources.interfaces.policy.models;

/**
 * The message given when a policy restriction denies a request.
 */
public interface IPolicyRestrictionMessage {

    String getMessageText();
}

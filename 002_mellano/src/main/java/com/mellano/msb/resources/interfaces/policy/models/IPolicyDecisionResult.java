package com.mellano.msb.resources.interfaces.policy.models;

import java.util.List;

/**
 * The result of executing a policy: its actions, the restriction messages they refer to, and the resources used.
 */
public interface IPolicyDecisionResult {

    List<IPolicyAction> getActions();

    List<IPolicyResource> getResources();

    /**
     * @param messageId the message id of an action
     * @return the text of the message stored under the id, or null
     */
    String getMessageText(String messageId);
}

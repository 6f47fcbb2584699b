package com.mellano.msb.resources.interfaces.policy.models;

import java.util.List;

/**
 * A restriction imposed by a policy decision, e.g. a FieldPermissionPolicy with its parameters.
 */
public interface IPolicyAction {

    String getType();

    /**
     * Id of the restriction message in the decision result's messages.
     */
    String getMessageId();

    List<IPolicyActionParameter> getParameters();
}

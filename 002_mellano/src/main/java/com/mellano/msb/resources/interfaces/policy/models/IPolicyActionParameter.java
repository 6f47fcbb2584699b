package com.mellano.msb.resources.interfaces.policy.models;

import java.util.List;

/**
 * A named parameter of a policy action, e.g. userAccess or fieldList, with its values.
 */
public interface IPolicyActionParameter {

    String getName();

    List<String> getValue();
}

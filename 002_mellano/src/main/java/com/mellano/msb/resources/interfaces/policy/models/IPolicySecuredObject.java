package com.mellano.msb.resources.interfaces.policy.models;

/**
 * The object a policy decision secures: its type (the entity's simple name), id and current value.
 */
public interface IPolicySecuredObject {

    Object getValue();

    void setValue(Object value);
}

package com.mellano.msb.resources.interfaces.policy.models;

/**
 * A variable of a policy resource: a path and its values.
 */
public interface IPolicyResourceVariable {
}

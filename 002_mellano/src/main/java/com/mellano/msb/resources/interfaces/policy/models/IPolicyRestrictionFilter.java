package com.mellano.msb.resources.interfaces.policy.models;

/**
 * An entity filter imposed by a policy, applied by the service's own policy action filters.
 */
public interface IPolicyRestrictionFilter {

    String getFilterName();

    String getFilterValue();
}

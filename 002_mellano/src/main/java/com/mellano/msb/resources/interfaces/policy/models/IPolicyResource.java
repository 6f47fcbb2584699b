package com.mellano.msb.resources.interfaces.policy.models;

import java.util.List;

/**
 * A resource used by a policy decision; written to the audit of a denial.
 */
public interface IPolicyResource {

    String getContextType();

    String getType();

    List<IPolicyResourceVariable> getVariables();
}

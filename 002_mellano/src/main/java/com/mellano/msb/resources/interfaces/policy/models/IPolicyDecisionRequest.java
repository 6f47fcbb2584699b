package com.mellano.msb.resources.interfaces.policy.models;

import java.util.List;

/**
 * The request for a policy decision on one operation, and the results found for it.
 */
public interface IPolicyDecisionRequest {

    String[] getPolicyControls();

    String getOperationId();

    boolean isPostOnlyReadsPolicyEntity();

    IPolicySecuredObject getSecuredObject();

    List<IPolicyDecisionResult> getResults();

    void setResults(List<IPolicyDecisionResult> results);
}

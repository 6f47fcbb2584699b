package com.mellano.msb.resources.interfaces.policy;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;

import java.util.List;

import org.springframework.http.ResponseEntity;

/**
 * Intercepts the calls to a resource's service delegate: the policies of the operation's policy controls are
 * enforced before the delegate runs, and the delegate's response is filtered by the same decisions afterwards.
 */
public interface IPolicyInterception {

    /**
     * Executes the policies of the given policy controls and enforces their restrictions on the request.
     *
     * @param policyControls the policy-control values of the operation
     * @param policyEntity the class of the resource the operation works on
     * @param operationId the operation id
     * @param readOnlyPost true if a POST of this operation only reads the policy entity
     * @param delegateParameters the delegate parameters, carrying the HTTP request
     * @return the policy decision results, to be handed to {@link #executeAfterDelegate}
     */
    List<IPolicyDecisionResult> executeBeforeDelegate(String[] policyControls, Class policyEntity, String operationId,
        boolean readOnlyPost, Object delegateParameters);

    /**
     * Enforces the policy decision results on the response of the delegate.
     *
     * @param response the delegate response
     * @param policyEntity the class of the resource the operation works on
     * @param policyDecisionResults the results returned by {@link #executeBeforeDelegate}
     * @param delegateParameters the delegate parameters
     * @return the filtered response
     */
    ResponseEntity executeAfterDelegate(ResponseEntity response, Class policyEntity,
        List<IPolicyDecisionResult> policyDecisionResults, Object delegateParameters);
}

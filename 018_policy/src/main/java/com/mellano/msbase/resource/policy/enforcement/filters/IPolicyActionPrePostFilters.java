package com.mellano.msbase.resource.policy.enforcement.filters;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;
import com.mellano.msbase.queryparameters.Parameters;

import java.util.List;

import org.springframework.http.ResponseEntity;

/**
 * Service to apply action filters to delegate parameters and response. Action filters are applied based on the
 * policy decision result returned from the policy controller or details fetched from the policy cache.
 */
public interface IPolicyActionPrePostFilters {

    /**
     * Apply pre policy filters to the delegate parameters if the service has implemented {@link IPolicyActionFilters}.
     * The policy filters are applied based on the policy restrictions.
     *
     * @param delegateParameters The delegate parameters
     * @param policyRestrictions The policy restrictions from the policy decision result
     */
    void applyPreFilterActions(Parameters delegateParameters, List<IPolicyDecisionResult> policyRestrictions);

    /**
     * Apply post policy filters to the response from the delegate if the service has implemented {@link IPolicyActionFilters}.
     * The policy filters are applied based on the policy restrictions.
     *
     * @param response The delegate response
     * @param policyRestrictions The policy restrictions from the policy decision result
     * @return  The response after filtering according to the policy action filters
     */
    ResponseEntity applyPostFilterActions(ResponseEntity response, List<IPolicyDecisionResult> policyRestrictions);
}

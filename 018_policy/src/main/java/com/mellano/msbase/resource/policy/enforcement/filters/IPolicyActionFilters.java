package com.mellano.msbase.resource.policy.enforcement.filters;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyRestrictionFilter;
import com.mellano.msbase.queryparameters.Parameters;

import java.util.List;

import org.springframework.http.ResponseEntity;

/**
 * Interface for applying policy action filters to delegate parameters and response. In response, the
 * filters are required to be applied based on policy restrictions.
 */
public interface IPolicyActionFilters {

    /**
     * Apply policy action filters to the delegate parameters.
     *
     * @param policyFilters The filters that should be applied
     * @param delegateParameters The delegate parameters
     */
    void appendPolicyPreFilter(List<IPolicyRestrictionFilter> policyFilters, Parameters delegateParameters);

    /**
     * Apply policy action filters to the delegate response.
     *
     * @param response The delegate response
     * @param policyFilters The filters that should be applied
     * @return The response entity after filtering according to the policy action filters
     */
    <T> ResponseEntity<T> filterResponseEntity(ResponseEntity<T> response, List<IPolicyRestrictionFilter> policyFilters);
}

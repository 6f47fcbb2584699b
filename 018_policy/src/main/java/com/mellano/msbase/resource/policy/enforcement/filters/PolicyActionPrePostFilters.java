package com.mellano.msbase.resource.policy.enforcement.filters;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyAction;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyActionParameter;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyRestrictionFilter;
import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.policy.model.PolicyRestrictionFilter;
import com.mellano.msbase.resource.policy.util.IPolicyDecisionResultHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;

/**
 * Connects policy decision results to the service's optional IPolicyActionFilters. When no
 * implementation is injected, both the pre and post steps do nothing.
 */
public class PolicyActionPrePostFilters implements IPolicyActionPrePostFilters {

    private static final Logger LOGGER = LoggerFactory.getLogger(PolicyActionPrePostFilters.class);

    /**
     * Optional injection lets services that define no filter implementation start without one.
     */
    @Inject
    private Optional<IPolicyActionFilters> policyActionFilter;

    @Inject
    private IPolicyDecisionResultHelper policyDecisionResultHelper;

    @Override
    public void applyPreFilterActions(Parameters delegateParameters, List<IPolicyDecisionResult> policyRestrictions) {
        if (policyActionFilter.isPresent()) {
            // Get the filters from the policies
            List<IPolicyRestrictionFilter> policyFilters = getPolicyFilters(policyRestrictions);

            // The service filter is never called with an empty list. If no EntityFilterPolicy
            // action has a filter name, there is nothing to apply.
            if (CollectionUtils.isNotEmpty(policyFilters)) {
                LOGGER.debug("Invoking policy action pre filter with policyFilters: {}", policyFilters);
                policyActionFilter.get().appendPolicyPreFilter(policyFilters, delegateParameters);
            } else {
                LOGGER.debug("Skipping invocation of policy action pre filter. No policy entity filter found after policy execution.");
            }
        } else {
            LOGGER.debug("Skipping policy action pre filter. No policy action pre filter implementation found in service.");
        }
    }

    @Override
    public ResponseEntity applyPostFilterActions(ResponseEntity response, List<IPolicyDecisionResult> policyRestrictions) {
        ResponseEntity filteredResponse = response;

        if (policyActionFilter.isPresent()) {
            // Get the filters from the policies
            List<IPolicyRestrictionFilter> policyFilters = getPolicyFilters(policyRestrictions);

            if (CollectionUtils.isNotEmpty(policyFilters)) {
                LOGGER.debug("Invoking policy action post filter with policyFilters: {}", policyFilters);
                filteredResponse = policyActionFilter.get().filterResponseEntity(response, policyFilters);

                // A null result from the service filter is never returned. The unfiltered delegate
                // response is passed on instead.
                if (filteredResponse == null) {
                    LOGGER.debug("Invoking policy action post filter returned null response, so returning the original response from delegate.");
                    filteredResponse = response;
                }
            } else {
                LOGGER.debug("Skipping invocation of policy action post filter. No policy entity filter found after policy execution.");
            }
        } else {
            LOGGER.debug("Skipping policy action post filter. No policy action filter implementation found in service.");
        }

        return filteredResponse;
    }

    /**
     * Get the policy filters from the policy decision result. The restrictions with action type 'EntityFilterPolicy'
     * will result in the policy filter.
     *
     * @param policyRestrictions The policy restrictions from the policy decision result
     * @return The list of policy filters from the policies
     */
    private List<IPolicyRestrictionFilter> getPolicyFilters(List<IPolicyDecisionResult> policyRestrictions) {
        // Only actions of type EntityFilterPolicy produce filters, each at most one. A filter is
        // built from the first "filterName" value and the first "filterValue" value.
        List<IPolicyRestrictionFilter> policyFilters = new ArrayList<>();

        for (IPolicyDecisionResult policyRestriction : policyRestrictions) {
            // Skip processing the restriction if the actions in the restriction is empty
            if (policyDecisionResultHelper.isActionsEmpty(policyRestriction)) {
                continue;
            }

            for (IPolicyAction action : policyRestriction.getActions()) {
                if (policyDecisionResultHelper.hasActionType("EntityFilterPolicy", action)) {
                    String filterName = getActionParameterFirstValue("filterName", action.getParameters());

                    // Actions without a non-blank filter name are dropped. A missing filterValue
                    // is kept as null.
                    if (StringUtils.isNotBlank(filterName)) {
                        String filterValue = getActionParameterFirstValue("filterValue", action.getParameters());
                        policyFilters.add(PolicyRestrictionFilter.builder().filterName(filterName).filterValue(filterValue).build());
                    }
                }
            }
        }

        return policyFilters;
    }

    /**
     * Get the first value of the policy action parameter with the given name.
     *
     * @param parameterName The policy action parameter name
     * @param actionParameters The policy action parameters from the policy restriction
     * @return The value of the policy action parameter or null
     */
    private String getActionParameterFirstValue(String parameterName, List<IPolicyActionParameter> actionParameters) {
        List<String> filterValue = policyDecisionResultHelper.getActionParameterValue(parameterName, actionParameters);
        // Values beyond the first are ignored. An absent or empty value list gives null.
        return CollectionUtils.isNotEmpty(filterValue) ? filterValue.get(0) : null;
    }
}

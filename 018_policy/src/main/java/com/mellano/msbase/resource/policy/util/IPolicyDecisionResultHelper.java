/*
 * Contract for inspecting policy decision results: matching action types, finding action
 * parameters by name and reading their values.
 */
package com.mellano.msbase.resource.policy.util;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyAction;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyActionParameter;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;

import java.util.List;

/**
 * The {@link IPolicyDecisionResultHelper} is a helper class for {@link PolicyDecisionResultHelper} implementation.
 */
public interface IPolicyDecisionResultHelper {

    boolean hasActionType(String restrictionType, IPolicyAction action);

    IPolicyActionParameter getActionParameter(String name, List<IPolicyActionParameter> actionParameters);

    boolean isActionsEmpty(IPolicyDecisionResult result);

    /**
     * PolicyDecisionResultHelper takes the first parameter matching by name and returns its values
     * with blanks removed, or an empty list.
     */
    List<String> getActionParameterValue(String parameterName, List<IPolicyActionParameter> actionParameters);
}

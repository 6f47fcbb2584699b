package com.mellano.msbase.resource.policy.util;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyAction;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyActionParameter;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The {@link PolicyDecisionResultHelper} is ensure validation and proper handling of PolicyDecisionResult data.
 */
public class PolicyDecisionResultHelper implements IPolicyDecisionResultHelper {

   /**
    * Verifies if an {@link IPolicyAction} is of specified type.
    *
    * @param restrictionType The type of policy restriction(ex. "JSONPathRestriction")
    * @param action The action IPolicyAction
    * @return {@code true} if IPolicyAction matches the restrictionType, otherwise return {@code false}
    */
    @Override
    public boolean hasActionType(String restrictionType, IPolicyAction action) {
        // Null action or blank type gives false, and the match ignores case.
        return action != null
                && StringUtils.isNotBlank(restrictionType)
                && restrictionType.equalsIgnoreCase(action.getType());
    }

    /**
    * Finds IPolicyActionParameter from list of actionParameters by name.
    *
    * @param name The name of the IPolicyActionParameter
    * @param actionParameters The list of IPolicyActionParameter
    * @return The found {@link IPolicyActionParameter} if not found return null
    */
    @Override
    public IPolicyActionParameter getActionParameter(String name, List<IPolicyActionParameter> actionParameters) {
        IPolicyActionParameter actionParameter = null;

        // Returns the first parameter whose name matches exactly, case included; a blank name or
        // empty list gives null.
        if (!StringUtils.isBlank(name) && !CollectionUtils.isEmpty(actionParameters)) {
            for (IPolicyActionParameter param : actionParameters) {
                if (param.getName().equals(name)) {
                    actionParameter = param;
                    break;
                }
            }
        }
        return actionParameter;
    }

    /**
     * Checks if {@link IPolicyDecisionResult} actions are empty.
     *
     * @param result The object to be evaluated
     * @return {@code true} if result don't have actions, otherwise return {@code false}
     */
    @Override
    public boolean isActionsEmpty(IPolicyDecisionResult result) {
        return result == null || CollectionUtils.isEmpty(result.getActions());
    }

    /**
     * Finds IPolicyActionParameter from list of actionParameters by name and return its value.
     *
     * @param parameterName The name of the IPolicyActionParameter
     * @param actionParameters The list of IPolicyActionParameter
     * @return The found {@link IPolicyActionParameter} non-blank values, if not found return an empty list
     */
    @Override
    public List<String> getActionParameterValue(String parameterName, List<IPolicyActionParameter> actionParameters) {
        // A new list is built so that removing blank values does not change the parameter's own
        // list.
        List<String> paramValue = new ArrayList<>();
        IPolicyActionParameter param = getActionParameter(parameterName, actionParameters);

        if (param != null) {
            paramValue.addAll(param.getValue());
            // Remove blank values.
            paramValue.removeIf(StringUtils::isBlank);
        }

        return paramValue;
    }
}

package com.mellano.msbase.resource.policy.enforcement.validations;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyAction;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyResource;
import com.mellano.msb.resources.interfaces.policy.models.IPolicySecuredObject;
import com.jayway.jsonpath.DocumentContext;

import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * Service to validate the field, characteristic and entity restrictions in the policy decision result
 * from the policy controller with respect to the request data from the calling client.
 */
public interface IPolicyEnforcementValidations {

    /**
     * Get the valid operation related policy-control values in the operation. If there are no policy-control values for
     * the operation then an empty list is returned.
     *
     * @param policyControls The policy-control values in the service operation
     * @param operationId The operation id
     * @return The list of valid policy control values that needs to be added to the policy decision request
     */
    List<String> getValidPolicyControls(String[] policyControls, String operationId);

    /**
     * Validate entity restrictions in the policy decision result with the HTTP method of the actual request.
     *
     * @param action The policy action in the policy restriction
     * @param httpMethod The HTTP method of the actual request
     * @param actionMessage The policy action message
     * @param readOnlyPost If POST operations should be treated as readOnly even though the policy restriction has read and write restrictions
     * @param resources The policy resources that are used for the policy decision
     * @param securedObject The secured object contains the details of the user that is invoking the delegate
     */
    void validateEntityUserAccess(IPolicyAction action, HttpMethod httpMethod, String actionMessage, boolean readOnlyPost,
            List<IPolicyResource> resources, IPolicySecuredObject securedObject);

    /**
     * Validate field restrictions in the policy decision result with actual request data.
     *
     * @param action The policy action object from the policy restriction.
     * @param httpMethod The HTTP method of the actual request.
     * @param jsonContext The JSON document context of the actual request.
     * @param actionMessage The policy action message
     * @param readOnlyPost If POST operations should be treated as readOnly even though the policy restriction has read and write restrictions
     * @param resources The policy resources that are used for the policy decision
     * @param securedObject The secured object contains the details of the user that is invoking the delegate
     */
    void validateFieldUserAccess(IPolicyAction action, HttpMethod httpMethod, List<DocumentContext> jsonContext,
            String actionMessage, boolean readOnlyPost, List<IPolicyResource> resources,  IPolicySecuredObject securedObject);

    /**
     * Validate characteristic restrictions in the policy decision result with actual request data.
     *
     * @param action The policy action object from the policy restriction.
     * @param httpMethod The HTTP method of the actual request.
     * @param jsonContext The JSON document context of the actual request.
     * @param actionMessage The policy action message
     * @param readOnlyPost If POST operations should be treated as readOnly even though the policy restriction has read and write restrictions
     * @param resources The policy resources that are used for the policy decision
     * @param securedObject The secured object contains the details of the user that is invoking the delegate
     */
    void validateCharacteristicUserAccess(IPolicyAction action, HttpMethod httpMethod, DocumentContext jsonContext,
            String actionMessage, boolean readOnlyPost, List<IPolicyResource> resources, IPolicySecuredObject securedObject);

    /**
     * Get the denied restrictions in the policy decision result. Returns the list of json paths of restricted
     * fields and characteristics, dropping the deep scan field paths.
     *
     * @param policyRestrictions The policy restrictions in the policy decision result
     * @return The list of json paths of restricted fields and characteristic for use during response filtering
     */
    List<String> getDeniedFields(List<IPolicyDecisionResult> policyRestrictions);
}

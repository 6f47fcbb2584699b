package com.mellano.msbase.resource.policy.enforcement.validations;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyAction;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyActionParameter;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyResource;
import com.mellano.msb.resources.interfaces.policy.models.IPolicySecuredObject;
import com.mellano.msbase.resource.policy.config.PolicyConfigurations;
import com.mellano.msbase.resource.policy.util.IJsonHelper;
import com.mellano.msbase.resource.policy.util.IPolicyDecisionResultHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.DocumentContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpMethod;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.event.AuthorizationFailureEvent;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Implementation of the validation services for policy enforcement.
 */
public class PolicyEnforcementValidations implements IPolicyEnforcementValidations {

    /**
     * Suffix joined to a characteristic field name to form the path query key, e.g.
     * "characteristic" gives "characteristic.name".
     */
    private static final String CHARACTERISTIC_NAME_FIELD = ".name";
    /**
     * Filled with a configured characteristic field name and a restricted name. E.g.
     * "characteristic" and "colour" give $..characteristic[?(@.name=='colour')], which matches
     * that entry at any depth.
     */
    private static final String CHARACTERISTIC_JSON_FILTER = "$..%s[?(@.name=='%s')]";
    /**
     * Filled with a field name and an array index, e.g. $..characteristic[2].name. This reads the
     * name of the entry a PATCH path points at.
     */
    private static final String CHARACTERISTIC_JSON_FILTER_BY_INDEX = "$..%s[%s].name";

    private static final String PATCH_ADD = "add";
    private static final String PATCH_REPLACE = "replace";
    private static final String PATCH_OPERATION = "op";

    private static final Logger LOGGER = LoggerFactory.getLogger(PolicyEnforcementValidations.class);

    @Inject
    private IJsonHelper jsonHelper;

    @Inject
    private IPolicyDecisionResultHelper policyDecisionResultHelper;

    @Inject
    private PolicyConfigurations policyConfigurations;

    @Inject
    private ApplicationEventPublisher applicationEventPublisher;

    @Inject
    private ObjectMapper auditObjectMapper;

    /**
     * Keeps the first occurrence of each value in its original order, e.g. [a, b, a] gives [a, b].
     * Null or empty input gives an empty list and a warning.
     */
    @Override
    public List<String> getValidPolicyControls(String[] policyControls, String operationId) {
        // Populate the policy-control values of the operation
        if (policyControls != null && policyControls.length > 0) {
            List<String> validPolicyControls = new ArrayList<>();

            for (String controlName : policyControls) {
                // Check for duplicates in policy-control
                if (!validPolicyControls.contains(controlName)) {
                    validPolicyControls.add(controlName);
                } else {
                    LOGGER.debug("Found duplicate entries for policy-control: {} in operation: {}", controlName, operationId);
                }
            }

            return validPolicyControls;
        } else {
            LOGGER.warn("No values found for policy-control in operation: {}. " +
                    "Please check the swagger file used by this service.", operationId);
            return Collections.emptyList();
        }
    }

    @Override
    public void validateEntityUserAccess(IPolicyAction action, HttpMethod httpMethod, String actionMessage,
            boolean readOnlyPost, List<IPolicyResource> resources, IPolicySecuredObject securedObject) {
        if (action == null || CollectionUtils.isEmpty(action.getParameters())) {
            return;
        }

        // "deny" is checked first and applies to every HTTP method, GET included. "readOnly" only
        // blocks writing methods.
        if (hasAccess("deny", action.getParameters())) {
            LOGGER.error("Policy enforcement: Denied access for operation with HTTP method: {}", httpMethod);
            // Never returns normally, because handleAccessDenied always throws
            // AccessDeniedException.
            handleAccessDenied(actionMessage, resources, securedObject);
        } else if (hasAccess("readOnly", action.getParameters())) {
            LOGGER.debug("Policy enforcement: Read only access for operation with HTTP method: {}", httpMethod);
            // Check against the HTTP method
            switch (httpMethod) {
            case POST:
                // Under readOnly, a POST passes only when readOnlyPost is set.
                if (!readOnlyPost) {
                    handleAccessDenied(actionMessage, resources, securedObject);
                }
                break;
            case PUT:
            case PATCH:
            case DELETE:
                handleAccessDenied(actionMessage, resources, securedObject);
                break;
            // GET and any other unlisted method pass under readOnly.
            default:
                LOGGER.debug("HTTP method: {}, is not handled by entity restrictions in policy enforcement.", httpMethod);
                break;
            }
        }
    }

    @Override
    public void validateFieldUserAccess(IPolicyAction action, HttpMethod httpMethod, List<DocumentContext> jsonContext,
            String actionMessage, boolean readOnlyPost, List<IPolicyResource> resources, IPolicySecuredObject securedObject) {
        if (action == null || CollectionUtils.isEmpty(action.getParameters())) {
            return;
        }

        // The fieldList values are used directly as JSON paths against each request document.
        IPolicyActionParameter fieldListParams = policyDecisionResultHelper.getActionParameter("fieldList", action.getParameters());
        // If fields are not configured, do not check
        if (fieldListParams == null) {
            return;
        }

        // Denial needs both a method that the access mode blocks and at least one restricted path
        // present in the request. DELETE and GET never fail here, unlike in the entity check.
        if (isFieldAccessDenied(action.getParameters(), httpMethod, readOnlyPost) &&
                jsonContextContainsRestrictedField(jsonContext, fieldListParams.getValue())) {
            handleAccessDenied(actionMessage, resources, securedObject);
        }
    }

    @Override
    public void validateCharacteristicUserAccess(IPolicyAction action, HttpMethod httpMethod, DocumentContext jsonContext,
            String actionMessage, boolean readOnlyPost, List<IPolicyResource> resources, IPolicySecuredObject securedObject) {
        if (action == null || jsonContext == null) {
            return;
        }

        List<String> paramValues = policyDecisionResultHelper.getActionParameterValue("characteristicList", action.getParameters());

        // With no configured characteristic field names, characteristic restrictions are skipped
        // entirely.
        if (CollectionUtils.isEmpty(paramValues) || !isCharacteristicFieldConfigured(paramValues)) {
            return;
        }

        // For PATCH, the userAccess value is not consulted, so any restricted characteristic
        // touched by the patch denies. securedObject must be non-null on this path.
        if (HttpMethod.PATCH.equals(httpMethod)) {
            if (hasCharacteristicRestrictionInPatchRequest(jsonContext, paramValues, securedObject.getValue())) {
                handleAccessDenied(actionMessage, resources, securedObject);
            }
        } else {
            // Build the json path for the characteristics to validate with the request data
            List<String> charPaths = getCharacteristicPaths(paramValues);

            if (isFieldAccessDenied(action.getParameters(), httpMethod, readOnlyPost) &&
                    jsonContextContainsRestrictedField(Collections.singletonList(jsonContext), charPaths)) {
                handleAccessDenied(actionMessage, resources, securedObject);
            }
        }
    }

    /**
     * Check if there are restrictions in the policy that prevent access to the fields or characteristics for the HTTP
     * operation that is performed on the data
     *
     * @param actionParameters The policy action parameters from the policy restriction
     * @param httpMethod The HTTP method of the actual request
     * @param readOnlyPost If POST operations should be treated as readOnly even though the policy restriction has read and write restrictions
     * @return True if there are restrictions configured in the policy against the data/according to the HTTP operation, else false
     */
    private boolean isFieldAccessDenied(List<IPolicyActionParameter> actionParameters, HttpMethod httpMethod, boolean readOnlyPost) {
        // POST is blocked by deny, or by readOnly unless readOnlyPost is set. PUT and PATCH are
        // blocked by either mode. All other methods, DELETE included, are never blocked here.
        boolean isReadOnlyAccess = hasAccess("readOnly", actionParameters);
        boolean isDenyAccess = hasAccess("deny", actionParameters);
        boolean isAccessDenied = false;

        // Check against the HTTP method
        switch (httpMethod) {
        case POST:
            // Denied if access mode is deny, or read only when POST is not treated as read only
            isAccessDenied = isDenyAccess || (isReadOnlyAccess && !readOnlyPost);
            break;
        case PUT:
        case PATCH:
            // If access mode is deny or read only for write operation
            isAccessDenied = isDenyAccess || isReadOnlyAccess;
            break;
        default:
            isAccessDenied = false;
            LOGGER.debug("HTTP method: {}, is not handled by policy enforcement.", httpMethod);
            break;
        }

        return isAccessDenied;
    }

    /**
     * Check if there are operations in the patch request that is restricted by the policy.
     *
     * @param jsonContext The JSON Document Context of the patch request.
     * @param restrictedCharacteristics The list of characteristic names that are restricted
     * @param securedObject The secured object value, used to find the characteristic names by index for
     *                      patch operations other than "add"
     * @return True if there are some operations in the patch request according to the restriction in the policy, else false
     */
    private boolean hasCharacteristicRestrictionInPatchRequest(DocumentContext jsonContext,
            List<String> restrictedCharacteristics, Object securedObject) {
        boolean hasRestrictions = false;
        // The patch document is read as a JSON array of operation objects holding "op", "path" and
        // "value". Each element is cast to a map.
        List<Object> allPatches = jsonHelper.getMatchedJsonPathInContext(jsonContext, "$[*]");

        for (Object patchObj : allPatches) {
            @SuppressWarnings("unchecked")
            Map<String, Object> patch = (Map<String, Object>) patchObj;
            String path = jsonHelper.normalizePatchPath((String) patch.get("path"), true);

            // Split the path with delimiter "/" and check if the characteristic name is available in the path
            String[] pathSegments = StringUtils.split(path, "/");
            String charIndex = null;
            String characteristicFieldName = null;

            // Only the first segment equal to a configured characteristic field name is used. The
            // next segment becomes the index only if it is an array index segment, e.g.
            // /characteristic/2/value gives field "characteristic" and index "2".
            for (int i = 0; i < pathSegments.length; i++) {
                if (policyConfigurations.getCharacteristicFieldNames().stream().anyMatch(pathSegments[i]::equals)) {
                    characteristicFieldName = pathSegments[i];
                    charIndex = i + 1 >= pathSegments.length ? null : getValidCharacteristicIndex(pathSegments[i + 1]);
                    break;
                }
            }

            // Check if characteristic field is found in the patch request
            if (StringUtils.isNotBlank(characteristicFieldName)) {
                // The unnormalized path goes to the by-name check because it carries the path
                // query. One restricted operation is enough to stop scanning.
                if (checkCharacteristicByName(characteristicFieldName, (String) patch.get("path"), restrictedCharacteristics) ||
                        checkCharacteristicByndex(patch, restrictedCharacteristics, characteristicFieldName, charIndex, securedObject)) {
                    hasRestrictions = true;
                    break;
                }
            }
        }

        // Otherwise check the whole patch document for restricted characteristics
        if (!hasRestrictions) {
            List<DocumentContext> patchCtx = Collections.singletonList(jsonContext);
            // Catches restricted names inside operation values even when no path segment names a
            // characteristic field.
            hasRestrictions = jsonContextContainsRestrictedField(patchCtx, getCharacteristicPaths(restrictedCharacteristics));
        }

        return hasRestrictions;
    }

    /**
     * Returns true if restricted characteristic is found in the path. When patching the characteristic field of the object,
     * the characteristic name can be provided as a query in the path.
     *
     * @param characteristicFieldName The field name of characteristic in the resource object
     * @param path The path of the patch request
     * @param restrictedChars The list of restricted characteristics
     * @return True if the characteristic name in the path query is present in restrictedChars, else false
     */
    private boolean checkCharacteristicByName(String characteristicFieldName, String path, List<String> restrictedChars) {
        // Disabled unless the by-name patch semantic is configured.
        if (!policyConfigurations.isCharacteristicPatchSemanticByName()) {
            return false;
        }

        String value = (String) jsonHelper.getPatchPathQueryParameters(path).get(characteristicFieldName + CHARACTERISTIC_NAME_FIELD);

        if (value != null) {
            return restrictedChars.contains(value);
        }

        return false;
    }

    /**
     * Checks a PATCH operation that addresses a characteristic by array index. add and replace
     * check the new value. Every op other than add also checks the entry currently at that index
     * in the secured object. So replace checks both sides, and remove checks only the existing
     * entry.
     */
    private boolean checkCharacteristicByndex(Map<String, Object> patch, List<String> restrictedChars, String characteristicFieldName,
            String characteristicIndex, Object securedObject) {
        if (!policyConfigurations.isCharacteristicPatchSemanticByIndex()) {
            return false;
        }

        // Without an index the entry cannot be located, so the operation passes this check.
        if (StringUtils.isBlank(characteristicIndex)) {
            LOGGER.debug("Policy characteristic restriction is configured to use byIndex semantic. " +
                    "Found PATCH request to update characteristic field \"{}\" but no index found in PATCH operation path.",
                    characteristicFieldName);
            return false;
        }

        boolean hasRestriction = false;
        String patchOper = (String) patch.get(PATCH_OPERATION);

        if (PATCH_ADD.equalsIgnoreCase(patchOper) || PATCH_REPLACE.equalsIgnoreCase(patchOper)) {
            // To support the OP objects in value when the op is add or replace
            List<DocumentContext> patchCtx = new ArrayList<>();
            CollectionUtils.addIgnoreNull(patchCtx, jsonHelper.getPatchContextForPatch(patch));
            hasRestriction = jsonContextContainsRestrictedField(patchCtx, getCharacteristicPaths(restrictedChars));
        }

        if (!hasRestriction && !PATCH_ADD.equalsIgnoreCase(patchOper)) {
            // Check if there are restrictions in the secured object at the same index of the characteristic field being updated
            String secObjStr;

            // The secured object is serialized with the audit mapper and parsed again. A failed
            // serialization is treated like a missing object.
            if (securedObject != null && (secObjStr = objectToJsonString(securedObject)) != null) {
                DocumentContext docCtx = jsonHelper.parse(secObjStr);
                String jsonFilterByIndex = String.format(CHARACTERISTIC_JSON_FILTER_BY_INDEX, characteristicFieldName, characteristicIndex);
                List<Object> matchedNames = jsonHelper.getMatchedJsonPathInContext(docCtx, jsonFilterByIndex);

                for (Object name : matchedNames) {
                    String nameStr = (String) name;

                    if (restrictedChars.stream().anyMatch(nameStr::equals)) {
                        LOGGER.debug("Found restricted characteristic name \"{}\" in secured object", nameStr);
                        hasRestriction = true;
                        break;
                    }
                }
            } else {
                LOGGER.debug("The object to secure is not set in IPolicySecuredObject.value. " +
                        "So cannot find the characteristic field that is being removed or replaced in the PATCH request.");
            }
        }

        return hasRestriction;
    }

    /**
     * Check if there are entries in the json document context that are defined in the restricted json paths list of the policy restriction.
     *
     * @param jsonContexts The list of Json document context of the actual request
     * @param restrictedJsonPaths The list of restricted json paths in field or characteristic restrictions in the policy
     * @return True if the context has restricted data according to the json path in the policy restriction, else false
     */
    private boolean jsonContextContainsRestrictedField(List<DocumentContext> jsonContexts, List<String> restrictedJsonPaths) {
        // Returns on the first path that matches in any context. Empty context or path lists give
        // false.
        for (DocumentContext jsonContext : jsonContexts) {
            for (String field : restrictedJsonPaths) {
                if (!CollectionUtils.isEmpty(jsonHelper.getMatchedJsonPathInContext(jsonContext, field))) {
                    LOGGER.debug("Policy enforcement: Request contains restricted field/characteristic: {}", field);
                    return true;
                }
            }
        }

        return false;
    }

    private String getValidCharacteristicIndex(String characteristicIndex) {
        String validCharIndex = null;

        if (jsonHelper.isJsonArrayPathSegment(characteristicIndex)) {
            validCharIndex = characteristicIndex;
        }

        return validCharIndex;
    }

    /**
     * Only actions whose first userAccess value is "deny" contribute, so readOnly restrictions
     * never filter the response. Deep scan field paths are dropped, and characteristic names are
     * turned into filter paths.
     */
    @Override
    public List<String> getDeniedFields(List<IPolicyDecisionResult> policyRestrictions) {
        // Get all the json paths for denied fields / characteristics based on the restrictions in the policy
        List<String> restrictedFields = new ArrayList<>();

        for (IPolicyDecisionResult policyRestriction : policyRestrictions) {
            // Skip processing the restriction if the actions in the restriction is empty
            if (policyDecisionResultHelper.isActionsEmpty(policyRestriction)) {
                continue;
            }

            for (IPolicyAction action : policyRestriction.getActions()) {
                // Add the denied restrictions to response fields as it can be different from the get response fields.
                // Ignore the argument "userAccess" with values "deny" for deep scan restriction of fields.
                restrictedFields.addAll(getDeniedParameterValue("FieldPermissionPolicy", "fieldList", action)
                        .stream().filter(path -> !jsonHelper.isDeepScanPath(path, true)).collect(Collectors.toList()));
                List<String> characteristics = getDeniedParameterValue("CharacteristicPermissionPolicy", "characteristicList", action);
                restrictedFields.addAll(getCharacteristicPaths(characteristics));
            }
        }

        return restrictedFields;
    }

    private List<String> getDeniedParameterValue(String actionType, String paramName, IPolicyAction action) {
        List<String> paramValues = new ArrayList<>();

        if (policyDecisionResultHelper.hasActionType(actionType, action)) {
            if (this.hasAccess("deny", action.getParameters())) {
                paramValues.addAll(policyDecisionResultHelper.getActionParameterValue(paramName, action.getParameters()));
            }
        }

        return paramValues;
    }

    /**
     * Get the paths of characteristic from the policy property values.
     * @param characteristicNames list of characteristic names under restriction
     * @return list of characteristic paths
     */
    private List<String> getCharacteristicPaths(List<String> characteristicNames) {
        // Builds every pairing of configured field name and restricted name. E.g. fields
        // [characteristic, productCharacteristic] and names [a, b] give four paths. With no
        // configured fields, the result is empty.
        if (isCharacteristicFieldConfigured(characteristicNames)) {
            List<String> characteristicPaths = new ArrayList<>();

            // Build the json path for the characteristics to validate with the request data
            for (String configCharName : policyConfigurations.getCharacteristicFieldNames()) {
                for (String name : characteristicNames) {
                    characteristicPaths.add(String.format(CHARACTERISTIC_JSON_FILTER, configCharName, name));
                }
            }

            return characteristicPaths;
        } else {
            return Collections.emptyList();
        }
    }

    private boolean isCharacteristicFieldConfigured(List<String> characteristicNames) {
        if (CollectionUtils.isEmpty(policyConfigurations.getCharacteristicFieldNames())) {
            LOGGER.warn("Found characteristic restrictions on characteristic name(s): {}, but no characteristic fields are configured. " +
                "So skipping validations on characteristic restrictions", characteristicNames);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Check if the policy action has the given access.
     *
     * @param access The access type that needs to be checked for.
     * @param actionParameters The policy action parameters from the policy restriction.
     * @return True if the policy action has the given access, else false
     */
    private boolean hasAccess(String access, List<IPolicyActionParameter> actionParameters) {
        // Only the first userAccess value counts, compared ignoring case. A missing or empty
        // parameter, or a blank access argument, means no match.
        IPolicyActionParameter accessParam = policyDecisionResultHelper.getActionParameter("userAccess", actionParameters);

        // If userAccess is not defined return false
        if (StringUtils.isBlank(access) || accessParam == null || CollectionUtils.isEmpty(accessParam.getValue())) {
            return false;
        }

        return access.equalsIgnoreCase(accessParam.getValue().get(0));
    }

    /**
     * Publish audit event and throw {@link AccessDeniedException}.
     *
     * @param actionMessage The action message defined in the policy restriction
     * @param resources The policy resources that are used for the policy decision
     * @param securedObject The secured object contains the details of the user that is invoking the delegate
     */
    private void handleAccessDenied(String actionMessage, List<IPolicyResource> resources, IPolicySecuredObject securedObject) {
        // Always ends by throwing, so callers never continue past a denial.
        String errMsg = actionMessage;

        // Use default error message if action message is empty
        if (StringUtils.isBlank(actionMessage)) {
            errMsg = "Policy enforcement failed.";
        }

        AccessDeniedException accessDeniedException = new AccessDeniedException(errMsg);

        // Publish audits for the failure. SecuredObject and ConfigAttributes are
        // required by the auditing application event listeners. So decorate them
        // with resources details.
        publishAuditEvent(resources, securedObject, accessDeniedException);

        // Throw exception to prevent the invocation of the delegates.
        throw new AccessDeniedException(errMsg);
    }

    /**
     * Prepares the secured object and config attribute values as required by the auditing application
     * event listeners and publishes the authorization failure event.
     */
    private void publishAuditEvent(List<IPolicyResource> resources, IPolicySecuredObject securedObject,
            AccessDeniedException accessDeniedException) {
        // Mutates the caller's secured object by setting its value to null before publishing. Any
        // use of that value must therefore happen before handleAccessDenied.
        List<String> resourceAsString = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(resources)) {
            for (IPolicyResource resource : resources) {
                // Resources that fail to serialize are left out of the config attributes.
                CollectionUtils.addIgnoreNull(resourceAsString, objectToJsonString(resource));
            }
        }

        // Remove the actual data from the secured object
        securedObject.setValue(null);

        List<ConfigAttribute> confgAttributes = SecurityConfig.createList(resourceAsString.toArray(new String[]{}));

        // The guard avoids serializing the secured object when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Publishing AuthorizationFailureEvent for audit logs. securedObject: {}, attributes: {}",
                    objectToJsonString(securedObject), confgAttributes);
        }

        applicationEventPublisher.publishEvent(new AuthorizationFailureEvent(securedObject, confgAttributes,
                SecurityContextHolder.getContext().getAuthentication(), accessDeniedException));
    }

    /**
     * Returns null for null input or a Jackson processing failure, and never throws.
     */
    private String objectToJsonString(Object object) {
        String str = null;

        if (object != null) {
            try {
                str = auditObjectMapper.writeValueAsString(object);
            } catch (JsonProcessingException e) {
                LOGGER.debug("Failed to convert policy resource to string.", e);
            }
        }

        return str;
    }
}

/*
 * Decides and enforces policy restrictions around a service delegate call.
 * getAllPolicyRestrictions keeps the request's valid policy controls, runs the execution that the
 * factory returns for each enabled control, and concatenates their results; the interception layer
 * then stores these on the request. Before the delegate, executePolicyActionsBeforeDelegate checks
 * entity, field and characteristic restrictions against the HTTP method and request body, in that
 * order, and then applies the pre-filter actions. After the delegate, a 2xx response gets the
 * post-filter actions and then loses its denied fields. All collaborators are injected fields, so
 * the class only works once the container has wired it.
 */
package com.mellano.msbase.resource.policy.enforcement;

import static com.mellano.msbase.resource.policy.config.PolicyConstants.ACTION_TYPE_CHARACTERISTIC_RESTRICTION;
import static com.mellano.msbase.resource.policy.config.PolicyConstants.ACTION_TYPE_ENTITY_RESTRICTION;
import static com.mellano.msbase.resource.policy.config.PolicyConstants.ACTION_TYPE_FIELD_RESTRICTION;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyAction;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionRequest;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;
import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.policy.config.PolicyConfigurations;
import com.mellano.msbase.resource.policy.enforcement.filters.IPolicyActionPrePostFilters;
import com.mellano.msbase.resource.policy.enforcement.validations.IPolicyEnforcementValidations;
import com.mellano.msbase.resource.policy.exceptions.PolicyExecutionException;
import com.mellano.msbase.resource.policy.execution.IPolicyExecution;
import com.mellano.msbase.resource.policy.execution.IPolicyExecutionFactory;
import com.mellano.msbase.resource.policy.filter.MultiReadHttpRequestWrapper;
import com.mellano.msbase.resource.policy.util.IJsonHelper;
import com.mellano.msbase.resource.policy.util.IPolicyDecisionResultHelper;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class PolicyDecision implements IPolicyDecision  {

    private static final Logger LOGGER = LoggerFactory.getLogger(PolicyDecision.class);

    /**
     * All six collaborators are field-injected, and PolicyConfig creates this class with new, so
     * they are null until injection has run.
     */
    @Inject
    private IPolicyExecutionFactory policyExecutionFactory;

    @Inject
    private IPolicyEnforcementValidations policyValidations;
    
    @Inject
    private PolicyConfigurations policyConfigurations;

    @Inject
    private IJsonHelper jsonHelper;
    
    @Inject
    private IPolicyActionPrePostFilters policyActionPrePostFilters;
    
    @Inject
    private IPolicyDecisionResultHelper policyDecisionResultHelper;

    /**
     * Results are appended in control order, and a disabled control adds nothing, so an empty list
     * means no restrictions apply.
     */
    @Override
    public List<IPolicyDecisionResult> getAllPolicyRestrictions(IPolicyDecisionRequest decisionRequest,
        Parameters delegateParameters) {
        List<String> policyControlList = policyValidations.getValidPolicyControls(
            decisionRequest.getPolicyControls(), decisionRequest.getOperationId());
        
        if (CollectionUtils.isEmpty(policyControlList)) {
            LOGGER.debug("Skipping policy enforcement for operation: {}. No valid policy-controls found "
                + "in swagger file for this operation.", decisionRequest.getOperationId());
            
            // Collections.emptyList is immutable, so callers must not add to the returned list.
            return Collections.emptyList();
        }
        else {
            List<IPolicyDecisionResult> results = new ArrayList<>();
            
            for (String policyControl : policyControlList) {
                results.addAll(executePolicies(decisionRequest, policyControl, delegateParameters));
            }
            
            return results;
        }
    }
    
    /**
     * Reads decisionRequest.getResults, so it must run after getAllPolicyRestrictions and after
     * those results are set on the request.
     */
    @Override
    public void executePolicyActionsBeforeDelegate(IPolicyDecisionRequest decisionRequest,
        Parameters delegateParameters) {
        if ((decisionRequest == null) || CollectionUtils.isEmpty(decisionRequest.getResults())) {
            LOGGER.debug("No policy restrictions found.");
            // Returning here also skips the pre-filter actions.
            return;
        }
        
        // Null when parameters or the servlet request are absent, or when HttpMethod.resolve does
        // not recognise the method name, for example "PROPFIND".
        HttpMethod reqHttpMethod = getHttpMethod(delegateParameters);
        
        if (reqHttpMethod == null) {
            LOGGER.debug("Skipping policy execution before delegate. Cannot find HTTP method in "
                + "request parameters.");
            return;
        }

        // Runs before the body-based checks and the pre-filters, so if a validation throws, none
        // of the later steps run.
        checkEntityRestriction(decisionRequest, reqHttpMethod);
        checkFieldRestriction(decisionRequest, reqHttpMethod, delegateParameters);
        checkCharacteristicRestriction(decisionRequest, reqHttpMethod, delegateParameters);
        // Pre-filters get the full result list only after all three checks have passed.
        policyActionPrePostFilters.applyPreFilterActions(delegateParameters, 
            decisionRequest.getResults());
    }

    @Override
    public ResponseEntity executePolicyActionsAfterDelegate(ResponseEntity response,
        List<IPolicyDecisionResult> policyRestrictions, Class<?> policyEntity,
        Parameters delegateParameters) {
        // The response comes back untouched when it is null, has a status outside 200-299 (for
        // example a 404), or there are no restrictions.
        if (response == null || response.getStatusCodeValue() < 200 || response.getStatusCodeValue() > 299 
            || CollectionUtils.isEmpty(policyRestrictions)) {
            return response;
        }
        
        // Post-filters run first, and field deletion then works on their output.
        response = policyActionPrePostFilters.applyPostFilterActions(response, policyRestrictions);
        return filterRestrictions(response, policyRestrictions);
    }

    /**
     * Starts from an empty list so that a disabled control contributes nothing.
     */
    private List<IPolicyDecisionResult> executePolicies(IPolicyDecisionRequest decisionRequest, String policyControl,
        Parameters delegateParameters) {
        List<IPolicyDecisionResult> policyResults = Collections.emptyList();

        if (policyConfigurations.isPolicyEnabled(policyControl, decisionRequest.getOperationId())) {
            // Get the policy execution logic specific to the given policy control and execute it.
            IPolicyExecution policyExecution = policyExecutionFactory.getPolicyExecution(policyControl);
            if (policyExecution == null ) {
                // A missing implementation aborts the whole getAllPolicyRestrictions call, not
                // only this control.
                throw new PolicyExecutionException(String.format(
                    "No policy execution implementation found for policy-control value: %s "
                    + "used in operation: %s.", policyControl, decisionRequest.getOperationId()));
            }
            
            LOGGER.debug("Before executing policies for operation: {}, policy-control: {}, "
                + "policy execution name: {}", decisionRequest.getOperationId(), 
                policyControl, policyExecution.getClass().getTypeName());
            
            // Execute the relevant policy logic.
            policyResults = policyExecution.execute(decisionRequest, delegateParameters);
            // Normalising null keeps the size() log below and the caller's addAll from failing.
            policyResults = policyResults == null ? Collections.emptyList() : policyResults;
            
            LOGGER.debug("After executing policies for operation: {} with policy-control {}. Found {} "
                + "policy restrictions.", decisionRequest.getOperationId(), policyControl,
                policyResults.size());
        }
        else {
            LOGGER.debug("Skipping policy execution for operation: {} with policy-control: {} "
                + "since its disabled in configuration.", decisionRequest.getOperationId(),
                policyControl);
        }
        return policyResults;
    }
    
    /**
     * For each entity-type action, passes the message text for the action's message id, the
     * post-reads flag, the resources and the secured object to the validation.
     */
    private void checkEntityRestriction(IPolicyDecisionRequest decisionRequest, HttpMethod reqHttpMethod) {
        for (IPolicyDecisionResult policyRestriction : decisionRequest.getResults()) {
            if (policyDecisionResultHelper.isActionsEmpty(policyRestriction)) {
                continue;
            }
            
            for (IPolicyAction action : policyRestriction.getActions()) {
                if (policyDecisionResultHelper.hasActionType(ACTION_TYPE_ENTITY_RESTRICTION, action)) {
                    policyValidations.validateEntityUserAccess(action, reqHttpMethod,
                        policyRestriction.getMessageText(action.getMessageId()),
                        decisionRequest.isPostOnlyReadsPolicyEntity(), policyRestriction.getResources(),
                        decisionRequest.getSecuredObject());
                }
            }
        }
    }
    
    /**
     * Reached only after getHttpMethod found a request, so delegateParameters and its servlet
     * request are non-null here.
     */
    private void checkFieldRestriction(IPolicyDecisionRequest decisionRequest, HttpMethod reqHttpMethod,
        Parameters delegateParameters) {
        String reqBody = getRequestBody(delegateParameters.getHttpServletRequest());
        // A blank body, including the null that a failed read produces, skips every field check.
        if (org.apache.commons.lang.StringUtils.isBlank(reqBody)) {
            return;
        }
        List<DocumentContext> documentContext = null;
        
        for (IPolicyDecisionResult policyRestriction : decisionRequest.getResults()) {
            if (policyDecisionResultHelper.isActionsEmpty(policyRestriction)) {
                continue;
            }
            
            for (IPolicyAction action : policyRestriction.getActions()) {
                if (policyDecisionResultHelper.hasActionType(ACTION_TYPE_FIELD_RESTRICTION, action)) {
                    // Parsed lazily on the first matching action and reused, so the body is parsed
                    // at most once per call, using the request's method string.
                    if (documentContext == null) {
                        documentContext = jsonHelper.getJsonContextForRequest(reqBody,
                            delegateParameters.getHttpServletRequest().getMethod());
                    }
                    
                    policyValidations.validateFieldUserAccess(action, reqHttpMethod,
                        documentContext, policyRestriction.getMessageText(action.getMessageId()),
                        decisionRequest.isPostOnlyReadsPolicyEntity(), policyRestriction.getResources(),
                        decisionRequest.getSecuredObject());
                }
            }
        }
    }

    private void checkCharacteristicRestriction(IPolicyDecisionRequest decisionRequest,
        HttpMethod reqHttpMethod, Parameters delegateParameters) {
        // A second read of the body, separate from the one in checkFieldRestriction.
        String reqBody = getRequestBody(delegateParameters.getHttpServletRequest());
        if (org.apache.commons.lang.StringUtils.isBlank(reqBody)) {
            return;
        }
        DocumentContext documentContext = null;
        
        for (IPolicyDecisionResult policyRestriction : decisionRequest.getResults()) {
            if (policyDecisionResultHelper.isActionsEmpty(policyRestriction)) {
                continue;
            }
            
            for (IPolicyAction action : policyRestriction.getActions()) {
                if (policyDecisionResultHelper.hasActionType(ACTION_TYPE_CHARACTERISTIC_RESTRICTION, action)) {
                    if (documentContext == null) {
                        // Unlike the field check, this parses into a single context without the
                        // HTTP method, again at most once per call.
                        documentContext = jsonHelper.parse(reqBody);
                    }
                    
                    policyValidations.validateCharacteristicUserAccess(action, reqHttpMethod,
                        documentContext, policyRestriction.getMessageText(action.getMessageId()),
                        decisionRequest.isPostOnlyReadsPolicyEntity(), policyRestriction.getResources(),
                        decisionRequest.getSecuredObject());
                }
            }
        }
    }

    /**
     * Example: with two denied field paths, the result is a new response with the same status and
     * headers and a body without those two paths; with none, the input comes back as is.
     */
    private ResponseEntity filterRestrictions(ResponseEntity response, List<IPolicyDecisionResult> policyRestrictions) {
        ResponseEntity<?> filteredResponse = response;
        List<String> restrictedFields = policyValidations.getDeniedFields(policyRestrictions);
        
        if (CollectionUtils.isEmpty(restrictedFields)) {
            return filteredResponse;
        }
        
        Object filteredResponseBody = jsonHelper.deletePathsInObject(response.getBody(), restrictedFields);
        
        // If the helper returns null, the incoming (already post-filtered) response is kept.
        if (filteredResponseBody != null) {
            filteredResponse = ResponseEntity.status(response.getStatusCode())
                .headers(response.getHeaders()).body(filteredResponseBody);
        }
        
        return filteredResponse;
    }

    private HttpMethod getHttpMethod(Parameters parameters) {
        HttpMethod method = null;
        if ((parameters != null) && (parameters.getHttpServletRequest() != null)) {
            method = HttpMethod.resolve(parameters.getHttpServletRequest().getMethod());
        }
        return method;
    }
    
    /**
     * A read failure is only logged at debug level and returns null, which callers treat as a
     * blank body.
     */
    private String getRequestBody(HttpServletRequest request) {
        String reqBody = null;
        try {
            reqBody = MultiReadHttpRequestWrapper.getRequestBody(request);
        } catch (IOException e) {
            LOGGER.debug("Failed to read the request body.", e);
        }
        return reqBody;
    }
}

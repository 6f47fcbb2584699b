/*
 * Wraps a service delegate call with policy enforcement. Before the call, it builds a decision
 * request from the operation's policy controls and entity, asks IPolicyDecision for restrictions,
 * stores them on the request and runs pre-delegate enforcement. It returns those restrictions so
 * the caller can pass them, together with the response, to executeAfterDelegate. Failures in
 * either phase are logged and rethrown as runtime exceptions, with AccessDeniedException passed
 * through unchanged.
 */
package com.mellano.msbase.resource.policy.enforcement;

import com.mellano.msb.resources.interfaces.policy.IPolicyInterception;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionRequest;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;
import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.policy.exceptions.PolicyEnforcementWrapperException;
import com.mellano.msbase.resource.policy.model.PolicyDecisionRequest;
import com.mellano.msbase.resource.policy.model.PolicySecuredObject;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;

/**
 * Implements method for intercepting calls to target service to execute respective service policy and enforce restrictions
 * imposed as part of result executed.
 */
public class PolicyInterception implements IPolicyInterception {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(PolicyInterception.class);

  @Inject
  private IPolicyDecision policyDecision;

  @Override
  public List<IPolicyDecisionResult> executeBeforeDelegate(String[] policyControls, Class policyEntity, String operationId,
      boolean readOnlyPost, Object delegateParameters) {
    
    try {
      // delegateParameters must be a Parameters instance; any other type throws
      // ClassCastException, which is caught and wrapped below.
      Parameters parameters = (Parameters)delegateParameters;
      // The secured object's type is the entity's simple name, for example "Order" for a class
      // named Order; a null policyEntity throws here and is wrapped.
      IPolicyDecisionRequest decisionRequest = PolicyDecisionRequest.builder()
          .policyControls(policyControls)
          .policyEntity(policyEntity)
          .operationId(operationId)
          .postOnlyReadsPolicyEntity(readOnlyPost)
          .securedObject(PolicySecuredObject.builder()
              .type(policyEntity.getSimpleName())
              .build()
          ).build();
      
      List<IPolicyDecisionResult> allResults = policyDecision.getAllPolicyRestrictions(decisionRequest, parameters);
      // Must come before executePolicyActionsBeforeDelegate, which reads the results from the
      // request.
      decisionRequest.setResults(allResults);
      policyDecision.executePolicyActionsBeforeDelegate(decisionRequest, parameters);
      
      return allResults;
    }
    catch (Exception ex) {
      // Arrays.toString renders the controls as, for example, "[a, b]" in the message.
      throw getPolicyException(
          String.format("Failed to enforce policies before executing the service delegate for operation \"%s\" "
              + "with policy controls \"%s\"", operationId, Arrays.toString(policyControls)),
          ex 
      );
    }
  }

  @Override
  public ResponseEntity executeAfterDelegate(ResponseEntity response, Class policyEntity,
      List<IPolicyDecisionResult> policyDecisionResults, Object delegateParameters) {
    try {
      Parameters parameters = (Parameters)delegateParameters;
      return policyDecision.executePolicyActionsAfterDelegate(response, policyDecisionResults, policyEntity, parameters);
    }
    catch (Exception ex) {
      throw getPolicyException(
          "Failed to enforce policies after executing the service delegate",
          ex);
    }
  }
  
  private RuntimeException getPolicyException(String message, Throwable cause) {
    // AccessDeniedException is kept as is so callers still see the denial type; anything else is
    // wrapped with the message and cause, and both are logged at error level.
    RuntimeException e = (cause instanceof AccessDeniedException) ? (AccessDeniedException) cause :
        new PolicyEnforcementWrapperException(message, cause);
    LOGGER.error(message, e);
    return e;
  }

}

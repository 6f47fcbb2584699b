package com.mellano.msbase.resource.policy.enforcement;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionRequest;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;
import com.mellano.msbase.queryparameters.Parameters;

import java.util.List;

import org.springframework.http.ResponseEntity;

/**
 * Callers use getAllPolicyRestrictions first, store its results on the request, then call
 * executePolicyActionsBeforeDelegate, which reads them back from decisionRequest.getResults().
 */
public interface IPolicyDecision {

  /**
   * This method calls IPolicyExecution classes to retrieve the policy restrictions for the specified
   * operation. It gets all relevant IPolicyExecution(s) by 
   * {@link IPolicyDecisionRequest#getPolicyControls()} and then invokes their 
   * execute method to get the policy enforcement results.
   * 
   * @param  decisionRequest The request which includes all required information to decide on policies.
   * @param delegateParameters Currently holds the request/response.
   */
  public List<IPolicyDecisionResult> getAllPolicyRestrictions(IPolicyDecisionRequest decisionRequest,
      Parameters delegateParameters);
  
  /**
   * Executes action filters for all actions specified in the list of policy results.
   * 
   * @param decisionRequest
   * @param delegateParameters
   */
  public void executePolicyActionsBeforeDelegate(IPolicyDecisionRequest decisionRequest,
      Parameters delegateParameters);
  
  /**
   * Returns either the response as given or a rebuilt copy with the same status and headers but a
   * filtered body. Pass in the results returned earlier by getAllPolicyRestrictions.
   */
  public ResponseEntity executePolicyActionsAfterDelegate(ResponseEntity response,
      List<IPolicyDecisionResult> policyRestrictions, Class<?> policyEntity,
      Parameters delegateParameters);

}

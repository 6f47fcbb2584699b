package com.mellano.msbase.resource.policy.execution;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionRequest;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;
import com.mellano.msbase.queryparameters.Parameters;

import java.util.List;

/**
 * PolicyExecutionFactory registers each implementation under its getPolicyControl() value, read
 * once at startup, so that value should not change afterwards.
 */
public interface IPolicyExecution {

	/**
	 * Executes the policy for the given decision request.
	 * 
	 * @param request - Policy Decision Request
	 * @param parameters - request parameters
	 * @return the policy decision results
	 */
	List<IPolicyDecisionResult> execute(IPolicyDecisionRequest request, Parameters parameters);

	/**
	 * The method used to query the policy control that the enforcer class
	 * is associated with.
	 * 
	 * @return the policy control
	 */
	String getPolicyControl();
	
}

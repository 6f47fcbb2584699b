/*
 * Contract for looking up the policy execution that is registered for a policy control string.
 */
package com.mellano.msbase.resource.policy.execution;

public interface IPolicyExecutionFactory {

	IPolicyExecution getPolicyExecution(String policyControl);

}

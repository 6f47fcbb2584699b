/*
 * Mutable request handed to policy executions. It names the controls to evaluate, the operation,
 * the entity class and the secured object, and it collects decision results.
 */
package com.mellano.msbase.resource.policy.model;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionRequest;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;
import com.mellano.msb.resources.interfaces.policy.models.IPolicySecuredObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.Singular;

/**
 * Value object for messaging pattern that is the request for policy service.
 */
@Getter
@Setter
@Builder
public class PolicyDecisionRequest implements IPolicyDecisionRequest {
	String[] policyControls;
	String operationId;
	Class<?> policyEntity;
	boolean postOnlyReadsPolicyEntity;
	IPolicySecuredObject securedObject;
	/**
	 * The builder ignores this initializer; build() sets a list made from the result(...) calls,
	 * which is empty when none were made.
	 */
	@Singular("result") List<IPolicyDecisionResult> results = new ArrayList<>();

}

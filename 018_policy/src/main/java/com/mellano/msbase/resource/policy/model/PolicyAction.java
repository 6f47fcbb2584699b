/*
 * Mutable policy action with a type, a message id and parameters, created through a Lombok
 * builder.
 */
package com.mellano.msbase.resource.policy.model;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyAction;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyActionParameter;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.Singular;

/**
 * Simple POJO class to implement IPolicyAction.
 */
@Getter
@Setter
@Builder
public class PolicyAction implements IPolicyAction {
	
	@NonNull private String type;
	@NonNull private String messageId;

	/**
	 * The builder's parameter(...) method adds one entry per call.
	 */
	@Singular("parameter") private List<IPolicyActionParameter> parameters;
	
}

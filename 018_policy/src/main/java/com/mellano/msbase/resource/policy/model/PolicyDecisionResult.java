/*
 * Mutable outcome of one policy decision: its id and name, the actions and resources it yields,
 * and restriction messages keyed by message id. getMessageText resolves a message id to that
 * message's text.
 */
package com.mellano.msbase.resource.policy.model;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyAction;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyResource;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyRestrictionMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.Singular;

/**
 * Simple POJO to implement IPolicyDecisionResult.
 */
@Getter 
@Setter 
@Builder
public class PolicyDecisionResult implements IPolicyDecisionResult {
		
	private String policyId;
	private String policyName;

	/**
	 * The builder ignores these initializers; build() fills the collections from the action(...),
	 * message(...) and resource(...) calls, and each is empty when no such call was made.
	 */
	@Singular("action") private List<IPolicyAction> actions = new ArrayList<>();
	@Singular private Map<String, IPolicyRestrictionMessage> messages = new ConcurrentHashMap<>();
	@Singular("resource") private List<IPolicyResource> resources = new ArrayList<>();

	/* (non-Javadoc)
	 * @see com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult#getMessageText(java.lang.String)
	 */
	@Override
	public String getMessageText(String messageId) {
		IPolicyRestrictionMessage policyMessage = this.messages.get(messageId);
		// An id that has no entry gives null, so callers cannot tell it apart from a message whose
		// text is null.
		return policyMessage != null ? policyMessage.getMessageText() : null;
	}
}

/*
 * Builds the customer policy decision from three settings bound through configuration properties.
 * execute adds one action, plus a message under the same id, for each setting that is set. It
 * returns one result holding all of them, or an empty list when none is set, so nothing is
 * restricted. addAction shapes every action as a type with a userAccess parameter. For list-based
 * restrictions it adds a second parameter carrying a copy of the configured list.
 */
package com.mellano.example.ms.policy;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionRequest;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;
import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.policy.execution.IPolicyExecution;
import com.mellano.msbase.resource.policy.model.PolicyAction;
import com.mellano.msbase.resource.policy.model.PolicyActionParameter;
import com.mellano.msbase.resource.policy.model.PolicyDecisionResult;
import com.mellano.msbase.resource.policy.model.PolicyRestrictionMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * The example's policy decision for the policy control {@value #POLICY_CONTROL}: the restrictions on customers
 * come from the example's configuration ({@code example.policy.customer.*}) and are handed to the policy
 * enforcement as one decision result.
 * <ul>
 * <li>{@code denied-fields}: JSON paths of the fields a caller may neither write nor read (FieldPermissionPolicy).</li>
 * <li>{@code entity-access}: {@code readOnly} or {@code deny} for the whole customer (EntityPermissionPolicy).</li>
 * <li>{@code denied-characteristics}: names of characteristics a caller may neither write nor read
 * (CharacteristicPermissionPolicy).</li>
 * </ul>
 */
@Component
@ConfigurationProperties(prefix = "example.policy.customer")
public class CustomerPolicyExecution implements IPolicyExecution {

	/**
	 * Serves as both the policy id and the control name; the customers resource passes it as its
	 * only policy control.
	 */
	public static final String POLICY_CONTROL = "customerPolicy";

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomerPolicyExecution.class);

	/**
	 * An empty list adds no field action.
	 */
	private List<String> deniedFields = new ArrayList<>();
	/**
	 * When unset or blank, no entity action is added. Any text is passed on unchecked as the
	 * userAccess value, for example readOnly.
	 */
	private String entityAccess;
	private List<String> deniedCharacteristics = new ArrayList<>();

	@Override
	public List<IPolicyDecisionResult> execute(IPolicyDecisionRequest request, Parameters parameters) {
		PolicyDecisionResult.PolicyDecisionResultBuilder result = PolicyDecisionResult.builder()
				.policyId(POLICY_CONTROL).policyName("Customer policy");
		// Records whether any action was added; the built result is returned only in that case.
		boolean restricted = false;

		if (!deniedFields.isEmpty()) {
			addAction(result, "FieldPermissionPolicy", "deny", "fieldList", deniedFields,
					"The fields " + deniedFields + " of a customer are restricted.");
			restricted = true;
		}
		if (StringUtils.hasText(entityAccess)) {
			addAction(result, "EntityPermissionPolicy", entityAccess, null, null,
					"Customers are restricted: " + entityAccess + ".");
			restricted = true;
		}
		if (!deniedCharacteristics.isEmpty()) {
			addAction(result, "CharacteristicPermissionPolicy", "deny", "characteristicList", deniedCharacteristics,
					"The characteristics " + deniedCharacteristics + " of a customer are restricted.");
			restricted = true;
		}
		LOGGER.debug("Policy {} for operation {}: restricted {}", POLICY_CONTROL, request.getOperationId(), restricted);

		// For example, deniedFields [ssn] alone gives one result with one FieldPermissionPolicy
		// action and its message; with nothing configured the result is an empty list.
		return restricted ? Collections.singletonList(result.build()) : Collections.emptyList();
	}

	private void addAction(PolicyDecisionResult.PolicyDecisionResultBuilder result, String type, String userAccess,
			String listName, List<String> list, String messageText) {
		// The message id is derived from the type, for example FieldPermissionPolicyMessage, and
		// links the action to its message in the result.
		String messageId = type + "Message";
		PolicyAction.PolicyActionBuilder action = PolicyAction.builder().type(type).messageId(messageId)
				.parameter(PolicyActionParameter.builder().name("userAccess")
						.value(Collections.singletonList(userAccess)).build());
		// Entity access passes no list, so it gets only its userAccess parameter.
		if (listName != null) {
			// The copy keeps later changes to the configured list out of the built action.
			action.parameter(PolicyActionParameter.builder().name(listName).value(new ArrayList<>(list)).build());
		}
		result.action(action.build())
				.message(messageId, PolicyRestrictionMessage.builder().id(messageId).messageText(messageText).build());
	}

	@Override
	public String getPolicyControl() {
		return POLICY_CONTROL;
	}

	public List<String> getDeniedFields() {
		return deniedFields;
	}

	public void setDeniedFields(List<String> deniedFields) {
		this.deniedFields = deniedFields;
	}

	public String getEntityAccess() {
		return entityAccess;
	}

	public void setEntityAccess(String entityAccess) {
		this.entityAccess = entityAccess;
	}

	public List<String> getDeniedCharacteristics() {
		return deniedCharacteristics;
	}

	public void setDeniedCharacteristics(List<String> deniedCharacteristics) {
		this.deniedCharacteristics = deniedCharacteristics;
	}
}

package com.mellano.msbase.resource.policy.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * All collections start empty, so an unset property means "nothing disabled" and "no
 * characteristic fields", never null.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "com.mellano.msbase.policy")
public class PolicyConfigurations {

  private static final Logger LOGGER = LoggerFactory.getLogger(PolicyConfigurations.class);
  private static final String CHARACTERISTIC_SEMANTIC_BY_NAME = "byName";
  private static final String CHARACTERISTIC_SEMANTIC_BY_INDEX = "byIndex";

  private DisabledPoliciesConfiguration disabledPolicies = new DisabledPoliciesConfiguration();

  private List<String> characteristicFieldNames = new ArrayList<>();
  // Patch operations for the collection fields specified in characteristicFieldNames.
  // Possible values are {byName, byIndex}
  private List<String> characteristicPatchSemantic = new ArrayList<>();
  /**
   * Derived in afterPropertiesSet. Both flags are true if both values are listed. Both stay false
   * for an empty list or unrecognised values.
   */
  private boolean characteristicPatchSemanticByName;
  private boolean characteristicPatchSemanticByIndex;

  @Getter
  @Setter
  public static class DisabledPoliciesConfiguration {
    /**
     * List of all policy controls which are to be disabled regardless of their operations. 
     */
    private List<String> allOperations = new ArrayList<>();
    /**
     * Key is the operationId.
     * Value is the list of policy controls which are to be disabled.
     */
    private Map<String, List<String>> operations = new HashMap<>();
  }

  /**
   * Checks if the specified policy-control execution is enabled. The policy-controls to be executed 
   * for each operation is specified in the swagger file. But the policies could be disabled by this
   * configuration.
   * 
   * @param policyControl
   * @param operationId
   * @return true if the specified policy control is enabled for the specified operationId. False otherwise.
   */
  public boolean isPolicyEnabled(String policyControl, String operationId) {
    // A global disable takes priority: a control in allOperations is off for every operation, and
    // the per-operation map is not consulted. Matching is exact and case-sensitive.
    boolean enabled = !getDisabledPolicies().getAllOperations().contains(policyControl);

    if (enabled) {
      // This configuration not important for policies which are disabled in the above scope.
      List<String> disabledOperationPolicies = getDisabledPolicies().getOperations().get(operationId);
      // An operationId absent from the map, including a null one, leaves the control enabled.
      if (disabledOperationPolicies != null) {
        enabled = !disabledOperationPolicies.contains(policyControl);
      }
    }
    LOGGER.debug("Policy enforcement configuration: operation: {}, policy-control: {}, enabled: {}"
                    , operationId, policyControl, enabled);

    return enabled;
  }

  @PostConstruct
  public void afterPropertiesSet() {
    // Case is ignored, so "BYNAME" and "byname" both set the flag. Null entries never match.
    characteristicPatchSemanticByName = 
        characteristicPatchSemantic
            .stream().anyMatch(e -> CHARACTERISTIC_SEMANTIC_BY_NAME.equalsIgnoreCase(e));

    characteristicPatchSemanticByIndex = 
        characteristicPatchSemantic
            .stream().anyMatch(e -> CHARACTERISTIC_SEMANTIC_BY_INDEX.equalsIgnoreCase(e));
  }

}

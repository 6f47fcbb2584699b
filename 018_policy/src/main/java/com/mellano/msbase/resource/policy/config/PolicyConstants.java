/*
 * Holds the string keys that policy enforcement matches on: action type names, action attribute
 * names, access values and a header name. PolicyDecision passes the entity, field and
 * characteristic action types to the result helper's hasActionType to choose which validation
 * runs.
 */
package com.mellano.msbase.resource.policy.config;

public final class PolicyConstants {

  /**
   * Throwing keeps the class uninstantiable even through reflection.
   */
  private PolicyConstants() {
      throw new AssertionError("Cannot create an instance.");
  }

  /**
   * Changing a type value changes which actions PolicyDecision routes to each validation.
   */
  public static final String ACTION_TYPE_ENTITY_RESTRICTION = "EntityPermissionPolicy";
  public static final String ACTION_TYPE_FIELD_RESTRICTION = "FieldPermissionPolicy";
  public static final String ACTION_TYPE_CHARACTERISTIC_RESTRICTION = "CharacteristicPermissionPolicy";
  public static final String ACTION_TYPE_ENTITY_FILTER_RESTRICTION = "EntityFilterPolicy";
  
  public static final String ACTION_USER_ACCESS = "userAccess";
  public static final String ACTION_FIELD_LIST = "fieldList";
  public static final String ACTION_CHARACTERISTIC_LIST = "characteristicList";
  public static final String ACTION_FILTER_VALUE = "filterValue";
  public static final String ACTION_FILTER_NAME = "filterName";
  
  public static final String DENY = "deny";
  public static final String READ_ONLY = "readOnly";

  public static final String IGNORE_EXECUTION_FORWARD_HEADER = "X-Mellano-no-policy-execution";

}

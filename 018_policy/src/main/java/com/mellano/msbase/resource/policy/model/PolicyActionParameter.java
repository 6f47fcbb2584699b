/*
 * Mutable named parameter of a policy action, holding a list of string values and created through
 * Lombok.
 */
package com.mellano.msbase.resource.policy.model;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyActionParameter;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Simple POJO class to implement IPolicyActionParameter.
 */
@Getter 
@Setter
@Builder 
public class PolicyActionParameter implements IPolicyActionParameter {
	
	private String name;
	
	/**
	 * One name can carry several values; this stays null if the builder never sets it.
	 */
	private List<String> value;
	
}

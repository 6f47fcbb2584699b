/*
 * Holds the propagation settings as a plain bean: the names of the query parameters to carry, the
 * key they are carried under, and an on/off switch that stays false until set. The parameter list
 * starts empty, so getParameters returns an empty list rather than null when no names are bound.
 */
package com.mellano.msbase.queryparameters.propagation.properties.impl;

import com.mellano.msbase.queryparameters.propagation.properties.IQueryParamsPropagationConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The query-params propagation settings, bound from the properties under
 * {@code com.mellano.msb.propagation}.
 */
public class QueryParamsPropagationConfiguration implements IQueryParamsPropagationConfiguration {

	private List<String> parameters = new ArrayList<>();
	private String key;
	private boolean enabled;

	@Override
	public List<String> getParameters() {
		return parameters;
	}

	public void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}

	@Override
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}

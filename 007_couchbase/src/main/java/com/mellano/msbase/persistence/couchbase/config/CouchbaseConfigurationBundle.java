/*
 * Holds the named provider configurations bound from properties and returns one by name, throwing
 * instead of returning null.
 */
package com.mellano.msbase.persistence.couchbase.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

public class CouchbaseConfigurationBundle implements ICouchbaseConfigurationBundle {

	private Map<String, CouchbaseProviderConfiguration> providers = new HashMap<>();

	@Override
	public Map<String, CouchbaseProviderConfiguration> getProviders() {
		return providers;
	}

	public void setProviders(Map<String, CouchbaseProviderConfiguration> providers) {
		this.providers = providers;
	}

	@Override
	public CouchbaseProviderConfiguration getProviderConfiguration(String name) {

		// StringUtils.isEmpty treats both null and "" as empty, so both are rejected before the
		// map lookup.
		if (StringUtils.isEmpty(name)) {
			throw new IllegalArgumentException("Unable to locate Couchbase provider configuration with null or empty name");
		}

		CouchbaseProviderConfiguration cpc = this.providers.get(name);
		if (cpc != null) {
			return cpc;
		}

		// An unknown name also throws, so callers of getProviderConfiguration never have to handle
		// a null result.
		throw new IllegalArgumentException("Unable to locate Couchbase provider configuration with given name: " + name);

	}
	
}

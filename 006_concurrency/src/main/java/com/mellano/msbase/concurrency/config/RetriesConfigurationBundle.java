/*
 * Holds named retry provider settings bound from configuration and looks one up by name, failing
 * with an exception instead of returning null.
 */
package com.mellano.msbase.concurrency.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * Used to configure different retry providers that can be
 * referred to by name from configuration
 */
public class RetriesConfigurationBundle implements IRetriesConfigurationBundle {
    private Map<String, RetryProviderConfiguration> providers = new HashMap<>();

	public Map<String, RetryProviderConfiguration> getProviders() {
		return providers;
	}

	public void setProviders(Map<String, RetryProviderConfiguration> providers) {
		this.providers = providers;
	}

	@Override
    public RetryProviderConfiguration getProviderConfiguration(String name) {
        // StringUtils.isEmpty treats null and "" alike, so both are refused before the lookup.
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Unable to locate Retry provider configuration with null or empty name");
        }

        // A name missing from the map, or mapped to null, ends in the same exception below.
        RetryProviderConfiguration cpc = this.providers.get(name);
        if (cpc != null) {
            return cpc;
        }

        throw new IllegalArgumentException("Unable to locate retry provider configuration with given name: " + name);
    }
}

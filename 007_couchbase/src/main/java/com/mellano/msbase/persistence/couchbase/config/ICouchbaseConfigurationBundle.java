/*
 * Looks up Couchbase provider configurations by provider name or returns all of them as a map.
 */
package com.mellano.msbase.persistence.couchbase.config;

import java.util.Map;

public interface ICouchbaseConfigurationBundle
{
	public CouchbaseProviderConfiguration getProviderConfiguration(String providerName);
	public Map<String, CouchbaseProviderConfiguration> getProviders();
}

package com.mellano.msbase.concurrency.config;

import java.util.Map;

/**
 * Used to configure different retry providers that can be
 * referred to by name from configuration
 */
public interface IRetriesConfigurationBundle {
    /**
     *
     * @return Map of all retry configuration providers.
     */
    Map<String, RetryProviderConfiguration> getProviders();

    /**
     *
     * @param providers Sets all the retry configuration providers
     */
    void setProviders(Map<String, RetryProviderConfiguration> providers);

    /**
     * Used to get a retry provider by name
     *
     * @param name The name of the provider to be used
     * @return The appropriate retry provider configuration
     */

    RetryProviderConfiguration getProviderConfiguration(String name);
}

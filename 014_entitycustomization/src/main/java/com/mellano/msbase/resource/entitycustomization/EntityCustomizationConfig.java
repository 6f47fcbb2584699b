/*
 * Spring configuration that builds the script registry from bound properties through a provider
 * registry. It also exposes the AspectJ aspect instance so that it receives that registry.
 */
package com.mellano.msbase.resource.entitycustomization;

import com.mellano.fndmisc.digital.customization.D1ScriptingCustRegistry;
import com.mellano.msnextlcust.ProviderRegistry;
import com.mellano.msnextlcust.ProviderRegistryConfig;

import org.aspectj.lang.Aspects;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties
public class EntityCustomizationConfig
{

    @Bean
    public CustomizeEntityAspect customizeEntityAspect()
    {
        // Returns the singleton that AspectJ weaving creates, so Spring injects into the instance
        // the advice really uses instead of a new one.
        return Aspects.aspectOf(CustomizeEntityAspect.class);
    }

    /**
     * Fields are bound from properties under the com.mellano.fndmisc.digital.customization prefix.
     */
    @Bean
    @ConfigurationProperties("com.mellano.fndmisc.digital.customization")
    public ProviderRegistryConfig d1ProviderRegistryConfig()
    {
        return new ProviderRegistryConfig();
    }

    @Bean
    ProviderRegistry d1ProviderRegistry(@Qualifier("d1ProviderRegistryConfig") ProviderRegistryConfig config)
    {
        // The qualifier picks the configuration bean by its method name, d1ProviderRegistryConfig.
        return ProviderRegistry.builder().withConfiguration(config).build();
    }

    @Bean
    public D1ScriptingCustRegistry d1ScriptingCustRegistry(@Qualifier("d1ProviderRegistry") ProviderRegistry providerRegistry)
    {
        // This registry is the one injected into the aspect's registry field.
        return
                D1ScriptingCustRegistry.builder()
                        .withProviderRegistry(providerRegistry)
                        .build();
    }
}

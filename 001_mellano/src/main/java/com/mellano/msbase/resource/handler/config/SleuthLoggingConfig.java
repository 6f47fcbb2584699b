/*
 * When com.mellano.digital.ms.sleuth.addParentField is exactly "true", registers a customizer that
 * adds Brave's sampled flag and parent span ID to the correlation fields applied to log entries.
 */
package com.mellano.msbase.resource.handler.config;

import brave.baggage.BaggageFields;
import brave.baggage.CorrelationScopeConfig;
import brave.baggage.CorrelationScopeCustomizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * This class is responsible for adding fields to every Log Entity<br>
 */
@Configuration
public class SleuthLoggingConfig {

    /**
     * Named after BraveLoggingConfig, so its lines appear under that logger category.
     */
    Logger LOGGER = LoggerFactory.getLogger(BraveLoggingConfig.class);

    @ConditionalOnProperty(value = "com.mellano.digital.ms.sleuth.addParentField", havingValue = "true")
    @Bean
    public CorrelationScopeCustomizer addSampled() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("CorrelationScopeCustomizer created");
        }

        // Each add registers one baggage field with the CorrelationScopeConfig builder b that is
        // passed in when the customizer is applied.
        return b -> {
            b.add(CorrelationScopeConfig.SingleCorrelationField.create(BaggageFields.SAMPLED));

            b.add(CorrelationScopeConfig.SingleCorrelationField.create(BaggageFields.PARENT_ID));
        };

    }

}

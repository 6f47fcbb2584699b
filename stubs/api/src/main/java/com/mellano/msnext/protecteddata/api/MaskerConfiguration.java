// Stand-in for the protected-data library's Spring configuration (not served by any registry).
package com.mellano.msnext.protecteddata.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Creates the {@link Masker} bean when {@code com.mellano.msnext.protected-data.enabled} is set
 * and not false. The fields to mask per domain are read from
 * {@code com.mellano.msnext.protected-data.domains.<domain>=field1,field2}.
 */
@Configuration
@ConditionalOnProperty(name = "com.mellano.msnext.protected-data.enabled")
public class MaskerConfiguration {

    static final String DOMAINS_PROPERTY = "com.mellano.msnext.protected-data.domains";

    @Bean
    Masker masker(Environment environment) {
        Map<String, String> domains = Binder.get(environment)
                .bind(DOMAINS_PROPERTY, Bindable.mapOf(String.class, String.class))
                .orElse(Collections.emptyMap());
        Map<String, Set<String>> fieldsByDomain = domains.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> Arrays.stream(e.getValue().split(","))
                        .map(String::trim).filter(s -> !s.isEmpty())
                        .collect(Collectors.toCollection(LinkedHashSet::new))));
        Masker masker = new Masker(fieldsByDomain);
        MaskerBeanHolder.getInstance().fill(masker);
        return masker;
    }
}

// Stand-in for the protected-data search library's Spring configuration (not served by any registry).
package com.mellano.msnext.protecteddata.api;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * Creates the {@link ProtectedDataSearch} bean when encrypted search is on; the encrypted fields of
 * each domain are read from
 * {@code com.mellano.msb.filter-parameter-parser.search-encrypted-fields.fields.<domain>=field1,field2}.
 */
@Configuration
@ConditionalOnProperty(name = ProtectedDataSearchConfiguration.ENCRYPTED_FIELDS + ".enabled", havingValue = "true")
public class ProtectedDataSearchConfiguration {

	static final String ENCRYPTED_FIELDS = "com.mellano.msb.filter-parameter-parser.search-encrypted-fields";

	@Bean
	public ProtectedDataSearch protectedDataSearch(Environment environment) {
		Map<String, String> fieldsByDomain = Binder.get(environment)
				.bind(ENCRYPTED_FIELDS + ".fields", Bindable.mapOf(String.class, String.class))
				.orElse(Map.of());
		return new ProtectedDataSearch(fieldsByDomain.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey,
						entry -> Arrays.asList(StringUtils.commaDelimitedListToStringArray(entry.getValue().replace(" ", ""))))));
	}
}

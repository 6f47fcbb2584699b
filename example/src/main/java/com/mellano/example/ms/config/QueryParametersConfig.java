package com.mellano.example.ms.config;

import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msnext.protecteddata.api.ProtectedDataSearch;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The host's side of the query parameters: handlers receive a filled Parameters, and with
 * encrypted search on, the protected-data search stand-in knows the encrypted fields of each
 * domain from {@code com.mellano.msb.filter-parameter-parser.search-encrypted-fields.fields.<domain>}.
 */
@Configuration
public class QueryParametersConfig implements WebMvcConfigurer {

	static final String ENCRYPTED_FIELDS = "com.mellano.msb.filter-parameter-parser.search-encrypted-fields";

	private final ObjectProvider<Parameters> parametersProvider;

	public QueryParametersConfig(ObjectProvider<Parameters> parametersProvider) {
		this.parametersProvider = parametersProvider;
	}

	@Override
	public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
		resolvers.add(new ParametersArgumentResolver(parametersProvider));
	}

	@Bean
	@ConditionalOnProperty(name = ENCRYPTED_FIELDS + ".enabled", havingValue = "true")
	public ProtectedDataSearch protectedDataSearch(Environment environment) {
		Map<String, String> fieldsByDomain = Binder.get(environment)
				.bind(ENCRYPTED_FIELDS + ".fields", Bindable.mapOf(String.class, String.class))
				.orElse(Map.of());
		return new ProtectedDataSearch(fieldsByDomain.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey,
						entry -> Arrays.asList(StringUtils.commaDelimitedListToStringArray(entry.getValue().replace(" ", ""))))));
	}

}

/*
 * Registers the response-filter components as Spring beans, one factory method per interface, each
 * returning a new implementation. Beans built here with new, such as the single path builder, have
 * their @Inject fields filled by Spring afterwards, so those fields are set only on instances
 * taken from the container. The configuration bean is bound from properties under the
 * 'json-path-filter' prefix and shared with the object mapper. A servlet Filter bean adds the
 * request filter to the web layer.
 */
package com.mellano.msbase.resource.filter.response.config;

import com.mellano.msbase.resource.filter.response.JaywayJsonParser;
import com.mellano.msbase.resource.filter.response.JsonPathArrayElementHandler;
import com.mellano.msbase.resource.filter.response.JsonPathFilterResponse;
import com.mellano.msbase.resource.filter.response.JsonPathInputChecker;
import com.mellano.msbase.resource.filter.response.JsonPathInputValidation;
import com.mellano.msbase.resource.filter.response.JsonPathInstantiator;
import com.mellano.msbase.resource.filter.response.JsonPathMandatoryAttributesSetter;
import com.mellano.msbase.resource.filter.response.JsonPathModelBuilder;
import com.mellano.msbase.resource.filter.response.JsonPathPrepareInfo;
import com.mellano.msbase.resource.filter.response.JsonPathSingleElementHandler;
import com.mellano.msbase.resource.filter.response.JsonPathSinglePathBuilder;
import com.mellano.msbase.resource.filter.response.filter.JsonPathRequestFilter;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonParser;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathArrayElementHandler;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathFilterResponse;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathInputChecker;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathInputValidation;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathInstantiator;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathMandatoryAttributesSetter;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathModelBuilder;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathPrepareInfo;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathSingleElementHandler;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathSinglePathBuilder;
import com.mellano.msbase.resource.filter.response.mapper.JsonPathObjectMapper;
import com.mellano.msbase.resource.filter.response.mapper.interfaces.IJsonPathObjectMapper;
import com.mellano.msbase.resource.filter.response.utils.JsonPathUtils;
import com.mellano.msbase.resource.filter.response.utils.interfaces.IJsonPathUtils;

import javax.servlet.Filter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JsonPathConfig {
	
	@Bean
	public IJsonPathUtils jsonPathUtils() {
		return new JsonPathUtils();
	}
	
	@Bean
	public IJsonPathFilterResponse jsonPathFilterResponse() {
		return new JsonPathFilterResponse();
	}
	
	@Bean
	public IJsonPathModelBuilder jsonPathModelBuilder() {
		return new JsonPathModelBuilder();
	}
	
	/**
	 * The builder's handler, instantiator and ObjectMapper fields are injected, so an ObjectMapper
	 * bean must be defined somewhere else, since none is declared in this class.
	 */
	@Bean
	public IJsonPathSinglePathBuilder jsonPathSinglePathBuilder() {
		return new JsonPathSinglePathBuilder();
	}
	
	@Bean
	public IJsonPathSingleElementHandler jsonPathSingleElementHandler() {
		return new JsonPathSingleElementHandler();
	}	
	
	@Bean
	public IJsonPathArrayElementHandler jsonPathArrayElementHandler() {
		return new JsonPathArrayElementHandler();
	}	

	
	@Bean
	public IJsonPathInstantiator jsonPathInstantiator() {
		return new JsonPathInstantiator();
	}	

	@Bean
	public IJsonPathPrepareInfo jsonPathPrepareInfo() {
		return new JsonPathPrepareInfo();
	}

	/**
	 * Calling jsonPathConfiguration() here returns the container's bound configuration bean, so
	 * the mapper sees the same settings as the other components.
	 */
	@Bean
	public IJsonPathObjectMapper jsonPathObjectMapper() {
		return new JsonPathObjectMapper(jsonPathConfiguration());
	}
	
	@Bean
	public IJsonParser jsonParser() {
		return new JaywayJsonParser();
	}
	
	@Bean
	public IJsonPathInputChecker jsonPathInputChecker() {
		return new JsonPathInputChecker();
	}

	@Bean
	public IJsonPathMandatoryAttributesSetter jsonPathMandatoryAttributesSetter() {
		return new JsonPathMandatoryAttributesSetter();
	}

	@Bean
	public IJsonPathInputValidation jsonPathInputValidation() {
		return new JsonPathInputValidation();
	}
	
	/**
	 * Spring binds the 'json-path-filter' properties onto the returned object through its setters;
	 * for example, json-path-filter.disable=true calls setDisable(true). Properties that are not
	 * set keep the field defaults.
	 */
	@Bean
	@ConfigurationProperties("json-path-filter")
	public JsonPathConfiguration jsonPathConfiguration() {
		return new JsonPathConfiguration();
	}
	
	/**
	 * Spring Boot adds a Filter bean to the servlet filter chain automatically, so the request
	 * filter runs on incoming requests without further registration.
	 */
	@Bean
	public Filter jsonPathRequestFilter() {
		return new JsonPathRequestFilter();
	}
}

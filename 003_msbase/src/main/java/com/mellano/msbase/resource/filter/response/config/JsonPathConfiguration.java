/*
 * Holds the settings of the JSON path filter, with defaults set in the field initializers and
 * replaced through the setters when properties are bound. Besides plain accessors, it works out
 * which of the configured mandatory root attributes a response model class actually declares, and
 * caches that answer per class name.
 */
package com.mellano.msbase.resource.filter.response.config;

import static com.mellano.msbase.resource.filter.response.config.JsonPathConstants.KEY_WORD_ALL;
import static com.mellano.msbase.resource.filter.response.config.JsonPathConstants.KEY_WORD_NONE;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JsonPathConfiguration {

	/**
	 * Defaults: emptyListSerialization and disable are false, while failRequestUponFilterFailure
	 * and emptyModelUponInstantiation are true. mandatoryRootAttributes stays null until it is
	 * set.
	 */
	private Boolean emptyListSerialization = false;
	private Boolean failRequestUponFilterFailure = true;
	private Boolean failRequestUponPathNotFoundException = false;
	private Boolean emptyModelUponInstantiation = true;
	private String mandatoryRootAttributes;
	private String keyWordAll = KEY_WORD_ALL;
	private String keyWordNone = KEY_WORD_NONE;
	private Boolean disable = false;
	
	/**
	 * Caches the result of getTypeMandatoryRootAttributes per model class name. It is a
	 * ConcurrentHashMap filled on first use.
	 */
	private final Map<String, List<String>> typeMandatoryRootAttributes = new ConcurrentHashMap<>();

	public Boolean isFailRequestUponFilterFailure() {
		return failRequestUponFilterFailure;
	}
	
	public void setFailRequestUponFilterFailure(Boolean failRequestUponFilterFailure) {
		this.failRequestUponFilterFailure = failRequestUponFilterFailure;
	}
	
	public Boolean isFailRequestUponPathNotFoundException() {
		return failRequestUponPathNotFoundException;
	}
	
	public void setFailRequestUponPathNotFoundException(Boolean failRequestUponPathNotFoundException) {
		this.failRequestUponPathNotFoundException = failRequestUponPathNotFoundException;
	}
	
	public Boolean isEmptyModelUponInstantiation() {
		return emptyModelUponInstantiation;
	}
	
	public void setEmptyModelUponInstantiation(Boolean emptyModelUponInstantiation) {
		this.emptyModelUponInstantiation = emptyModelUponInstantiation;
	}
	
	public String getMandatoryRootAttributes() {
		return mandatoryRootAttributes;
	}
	
	public void setMandatoryRootAttributes(String mandatoryRootAttributes) {
		this.mandatoryRootAttributes = mandatoryRootAttributes;
	}
	
	public String getKeyWordAll() {
		return keyWordAll;
	}

	public void setKeyWordAll(String keyWordAll) {
		this.keyWordAll = keyWordAll;
	}

	public String getKeyWordNone() {
		return keyWordNone;
	}

	public void setKeyWordNone(String keyWordNone) {
		this.keyWordNone = keyWordNone;
	}

	public Boolean isDisable() {
		return disable;
	}

	public void setDisable(Boolean disable) {
		this.disable = disable;
	}

	/**
	 * Splits mandatoryRootAttributes on commas and keeps only the names that match fields declared
	 * directly in the model's own class, so inherited fields never count; for example, 'id,name'
	 * against a class declaring id and value gives [id]. Names are not trimmed, so 'id, name'
	 * looks for ' name'. mandatoryRootAttributes must be set first, because split on null throws
	 * NullPointerException.
	 */
	public List<String> getTypeMandatoryRootAttributes(Object modelResponse) {
		String className = modelResponse.getClass().getName();
		// The check and the put are separate steps, so two threads may both build the list, and
		// the later put replaces the earlier one. Calling setMandatoryRootAttributes later does
		// not clear entries that are already cached.
		if (typeMandatoryRootAttributes.get(className) == null) {
			List<String> existingMandatoryAttributesCollection = new ArrayList<>();
			List<String> mandatoryAttributesCollection = Arrays.asList(mandatoryRootAttributes.split(","));
			Field[] fields = modelResponse.getClass().getDeclaredFields();

			for (Field field : fields) {
				if (mandatoryAttributesCollection.contains(field.getName()))
					existingMandatoryAttributesCollection.add(field.getName());
			}
			
			typeMandatoryRootAttributes.put(className, existingMandatoryAttributesCollection);
		}

		return typeMandatoryRootAttributes.get(className);
	}

	
	public Boolean getEmptyListSerialization() {
		return emptyListSerialization;
	}

	public void setEmptyListSerialization(Boolean emptyListSerialization) {
		this.emptyListSerialization = emptyListSerialization;
	}
	
}

/*
 * Mutable settings bean behind IResourceManagmentSettings that names a DTO class, a
 * DTO-to-resource mapper bean and a publisher topic interface, and carries extra mapper entries;
 * every value is read and written through plain getter/setter pairs with no checks.
 */
package com.mellano.msbase.persistence.couchbase.config;

import com.mellano.msb.repository.interfaces.dataconsistency.IResourceManagmentSettings;

import java.util.List;

public class ResourceManagmentSettings implements IResourceManagmentSettings {
	/**
	 * Holds the class as a name string, not a Class object, so nothing here checks that the name
	 * resolves.
	 */
	private String dtoClass;
	private String dtoToResourceMapperBeanName;
	private String publisherTopicInterface;
	/**
	 * Starts as an immutable empty list, so a read before any setter call returns no entries
	 * instead of null.
	 */
	private List<ResourceManagmentSettingsAdditionalMappers> additionalMappers = List.of();
	
	public String getDtoClass() {
		return dtoClass;
	}

	public List<ResourceManagmentSettingsAdditionalMappers> getAdditionalMappers() {
		return this.additionalMappers;
	}

	/**
	 * Stores the given reference as is, so a null argument replaces the empty default with null.
	 */
	public void setAdditionalMappers(List<ResourceManagmentSettingsAdditionalMappers> additionalMappers) {
		this.additionalMappers = additionalMappers;
	}

	public void setDtoClass(String dtoClass) {
		this.dtoClass = dtoClass;
	}

	public String getDtoToResourceMapperBeanName() {
		return dtoToResourceMapperBeanName;
	}

	public void setDtoToResourceMapperBeanName(String dtoToResourceMapperBeanName) {
		this.dtoToResourceMapperBeanName = dtoToResourceMapperBeanName;
	}

	public String getPublisherTopicInterface() {
		return publisherTopicInterface;
	}

	public void setPublisherTopicInterface(String publisherTopicInterface) {
		this.publisherTopicInterface = publisherTopicInterface;
	}		
}

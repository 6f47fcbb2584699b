/*
 * Settings bean that pairs a publisher topic interface name with an event-to-message mapper bean
 * name; ResourceManagmentSettings holds a list of these as its additional mappers.
 */
package com.mellano.msbase.persistence.couchbase.config;

import com.mellano.msb.repository.interfaces.dataconsistency.IResourceManagmentSettingsAdditionalMappers;

public class ResourceManagmentSettingsAdditionalMappers implements IResourceManagmentSettingsAdditionalMappers {
	/**
	 * Both fields stay null until their setters run, because no defaults are assigned.
	 */
	private String publisherTopicInterface;
	private String eventToMessageMapperBeanName;

	public String getEventToMessageMapperBeanName() {
		return eventToMessageMapperBeanName;
	}

	public void setEventToMessageMapperBeanName(String eventToMessageMapperBeanName) {
		this.eventToMessageMapperBeanName = eventToMessageMapperBeanName;
	}

	public String getPublisherTopicInterface() {
		return publisherTopicInterface;
	}

	public void setPublisherTopicInterface(String publisherTopicInterface) {
		this.publisherTopicInterface = publisherTopicInterface;
	}	
}

/*
 * Pairs a publisher topic interface with the bean name of an event-to-message mapper.
 */
package com.mellano.msb.repository.interfaces.dataconsistency;

public interface IResourceManagmentSettingsAdditionalMappers {
    String getPublisherTopicInterface();

    String getEventToMessageMapperBeanName();
}

/*
 * Per-type settings that name a DTO class and a mapper bean by string. The publisher topic, the
 * mapper getter and the additional mappers are marked for removal.
 */
package com.mellano.msb.repository.interfaces.dataconsistency;

import java.util.List;

public interface IResourceManagmentSettings {

    String getDtoClass();

    void setDtoClass(String dtoClass);

    @Deprecated(since = "6.11.0", forRemoval = true)
    String getPublisherTopicInterface();

    @Deprecated(since = "6.11.0", forRemoval = true)
    void setPublisherTopicInterface(String publisherTopicInterface);

    @Deprecated(since = "6.11.0", forRemoval = true)
    String getDtoToResourceMapperBeanName();

    void setDtoToResourceMapperBeanName(String dtoToResourceMapperBeanName);

    /**
     * By default this returns an immutable empty list, so callers must not add to it.
     */
    @Deprecated(since = "6.11.0", forRemoval = true)
    default List<? extends IResourceManagmentSettingsAdditionalMappers> getAdditionalMappers() {
        return List.of();
    }
}

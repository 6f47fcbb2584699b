/*
 * Supplies data consistency settings. Every member has a default except the per-type resource
 * settings map, which implementers must provide.
 */
package com.mellano.msb.repository.interfaces.dataconsistency;

import java.time.Duration;
import java.util.Map;

public interface IDataConsistencyConfigurationBundle {
    /**
     * One hour expressed in seconds, which is 3600.
     */
    long DEFAULT_TEMP_DOCUMENTS_EXPIRATION = Duration.ofHours(1L).toSeconds();

    default DataConsistencyMode getDataConsistencyMode() {
        return DataConsistencyMode.EXTERNAL;
    }

    default long getTempDocumentsExpiration() {
        return DEFAULT_TEMP_DOCUMENTS_EXPIRATION;
    }

    /**
     * Map of Couchbase Type -> Resource type
     *
     * @return Map of resource Management Settings
     */
    Map<String, IResourceManagmentSettings> getResourceManagmentSettingsMap();

    /**
     * Each call builds a new instance, so changes made to one returned object are not seen by the
     * next call.
     */
    default DataConsistencyDeleteConfiguration getDataConsistencyDeleteConfiguration() {
        return new DataConsistencyDeleteConfiguration();
    }

    @Deprecated(since = "6.11.0", forRemoval = true)
    default boolean isMinimal() {
        return false;
    }
    @Deprecated(since = "6.11.0", forRemoval = true)
    default boolean removeEvents() {
        return false;
    }

}

/*
 * Binds properties under the "data-consistency" prefix and derives two values from them after
 * binding. init() first indexes the bound resource settings by their DTO class and then resolves
 * the mode. An explicit mode string takes precedence over the deprecated disabled flag. The
 * remaining deprecated accessors keep the older destination and remove-events settings readable
 * through the interface.
 */
package com.mellano.msbase.persistence.couchbase.config;

import com.mellano.msb.repository.interfaces.dataconsistency.DataConsistencyDeleteConfiguration;
import com.mellano.msb.repository.interfaces.dataconsistency.DataConsistencyMode;
import com.mellano.msb.repository.interfaces.dataconsistency.IDataConsistencyConfigurationBundle;
import com.mellano.msb.repository.interfaces.dataconsistency.IResourceManagmentSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.util.StringUtils;

@ConfigurationProperties(prefix = "data-consistency")
public class DataConsistencyConfigurationBundle implements IDataConsistencyConfigurationBundle {
    private String mode;
    private List<ResourceManagmentSettings> resourceManagmentSettingsList = new ArrayList<>();
    private long tempDocumentsExpiration = IDataConsistencyConfigurationBundle.DEFAULT_TEMP_DOCUMENTS_EXPIRATION;
    /**
     * The starting EXTERNAL value is replaced in init(), so it is only visible before
     * post-construction.
     */
    private DataConsistencyMode dataConsistencyMode = DataConsistencyMode.EXTERNAL;
    /**
     * Stays null until initMap() runs; afterwards it is keyed by each entry's dtoClass.
     */
    private Map<String, IResourceManagmentSettings> resourceManagmentSettingsMap;
    private boolean disabled;
    private Destination destination = new Destination();
    private boolean removeEvents;
    private DataConsistencyDeleteConfiguration delete = new DataConsistencyDeleteConfiguration();

    /**
     * Spring calls this once after binding, so a list or mode set later is not reflected unless
     * initMap() is called again or the mode is resolved again.
     */
    @PostConstruct
    public void init() {
        initMap();
        dataConsistencyMode = determineMode();
    }

    /**
     * Collectors.toMap throws IllegalStateException when two settings share a dtoClass; a second
     * call rebuilds the map from the current list.
     */
    public void initMap() {
        resourceManagmentSettingsMap = resourceManagmentSettingsList.stream().collect(Collectors.toMap(ResourceManagmentSettings::getDtoClass, s->s));
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    @Override
    public long getTempDocumentsExpiration() {
        return tempDocumentsExpiration;
    }

    public void setTempDocumentsExpiration(long tempDocumentsExpiration) {
        this.tempDocumentsExpiration = tempDocumentsExpiration;
    }

    @Override
    public DataConsistencyMode getDataConsistencyMode() {
        return dataConsistencyMode;
    }

    @Override
    public Map<String, IResourceManagmentSettings> getResourceManagmentSettingsMap() {
        return resourceManagmentSettingsMap;
    }

    /**
     * Returns the same object as getDelete(), which is bound from the "delete" property under this
     * prefix.
     */
    @Override
    public DataConsistencyDeleteConfiguration getDataConsistencyDeleteConfiguration() {
        return delete;
    }
    public List<ResourceManagmentSettings> getResourceManagmentSettingsList() {
        return resourceManagmentSettingsList;
    }

    public void setResourceManagmentSettingsList(List<ResourceManagmentSettings> resourceManagmentSettingsList) {
        this.resourceManagmentSettingsList = resourceManagmentSettingsList;
    }

    public DataConsistencyDeleteConfiguration getDelete() {
        return delete;
    }

    public void setDelete(DataConsistencyDeleteConfiguration delete) {
        this.delete = delete;
    }
    @Deprecated(since = "6.11.0", forRemoval = true)
    public boolean isDisabled() {
        return disabled;
    }
    @Deprecated(since = "6.11.0", forRemoval = true)
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
    @Deprecated(since = "6.11.0", forRemoval = true)
    public Destination getDestination() {
        return destination;
    }
    @Deprecated(since = "6.11.0", forRemoval = true)
    public void setDestination(Destination destination) {
        this.destination = destination;
    }
    @Deprecated(since = "6.11.0", forRemoval = true)
    public boolean isRemoveEvents() {
        return removeEvents;
    }
    @Deprecated(since = "6.11.0", forRemoval = true)
    public void setRemoveEvents(boolean removeEvents) {
        this.removeEvents = removeEvents;
    }
    @Override
    @Deprecated(since = "6.11.0", forRemoval = true)
    public boolean removeEvents() {
        return this.removeEvents;
    }

    /**
     * Reports minimal exactly when destination.disabled is true.
     */
    @Override
    @Deprecated(since = "6.11.0", forRemoval = true)
    public boolean isMinimal() {
        return destination.isDisabled();
    }

    @Deprecated(since = "6.11.0", forRemoval = true)
    public static class Destination {
        private boolean disabled;

        public boolean isDisabled() {
            return disabled;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }
    }

    /**
     * A mode such as "internal" becomes INTERNAL through toUpperCase, and a name that is not a
     * DataConsistencyMode constant makes valueOf throw IllegalArgumentException. With a null or
     * empty mode, disabled gives EXTERNAL and anything else gives INTERNAL.
     */
    private DataConsistencyMode determineMode() {
        if (StringUtils.hasLength(mode))
            return DataConsistencyMode.valueOf(mode.toUpperCase());
        if (disabled) // backwards compatibility with the deprecated flag
            return DataConsistencyMode.EXTERNAL;

        return DataConsistencyMode.INTERNAL;
    }
}

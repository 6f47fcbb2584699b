/*
 * Carries the collaborators and settings that CouchbaseAsyncOperationBase copies into its own
 * fields at construction. Those include the client, retry strategy, mapper, properties, data
 * consistency bundle, logging configuration and provider configuration. The base reads these
 * values once, so setters called afterwards do not change operations already built. The copy
 * constructor duplicates references only, and asNonCyclic uses it to return a copy flagged
 * non-cyclic, which makes the base skip creating a data consistency provider. The initial value is
 * never set by either constructor and is not copied.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msb.repository.interfaces.dataconsistency.IDataConsistencyConfigurationBundle;
import com.mellano.msb.wrapper.IMsbWrapperSecurity;
import com.mellano.msbase.persistence.couchbase.CouchbaseClient;
import com.mellano.msbase.persistence.couchbase.IPopulateDescendantCas;
import com.mellano.msbase.persistence.couchbase.config.CouchbaseProviderConfiguration;
import com.mellano.msbase.persistence.couchbase.config.ICouchbaseProviderProperties;
import com.mellano.msbase.persistence.couchbase.config.ICouchbaseRetryStrategy;
import com.mellano.msbase.persistence.couchbase.utils.DBLoggingConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;

public class CouchbaseAsyncOperationFields {

    private CouchbaseClient client;
    private CouchbaseProviderConfiguration couchbaseProviderConfiguration;
    private ICouchbaseRetryStrategy retryStrategy;
    private ObjectMapper mapper;
    private ICouchbaseProviderProperties properties;
    private IDataConsistencyConfigurationBundle dataConsistencyConfigurationBundle;
    /**
     * When true, CouchbaseAsyncOperationBase does not request a data consistency provider for
     * operations built from these fields.
     */
    private boolean nonCyclic;
    private DBLoggingConfiguration dbLoggingConfiguration;
    private IPopulateDescendantCas populateDescendantCas;
    private IMsbWrapperSecurity msbWrapperSecurity;
    /**
     * Defaults to 0 because neither constructor assigns it; only setInitial changes it, and copies
     * always start at 0.
     */
    private long initial;

    /**
     * Stores every argument as given, with no null checks. The provider configuration comes ninth
     * in the argument list, and it supplies scope and collection to the base.
     */
    public CouchbaseAsyncOperationFields(CouchbaseClient client,
                                         ICouchbaseRetryStrategy retryStrategy,
                                         ObjectMapper mapper,
                                         ICouchbaseProviderProperties properties,
                                         IDataConsistencyConfigurationBundle dataConsistencyConfigurationBundle,
                                         boolean nonCyclic,
                                         DBLoggingConfiguration dbLoggingConfiguration,
                                         IPopulateDescendantCas populateDescendantCas,
                                         CouchbaseProviderConfiguration couchbaseProviderConfiguration,
                                         IMsbWrapperSecurity msbWrapperSecurity) {
        this.client = client;
        this.couchbaseProviderConfiguration = couchbaseProviderConfiguration;
        this.retryStrategy = retryStrategy;
        this.mapper = mapper;
        this.properties = properties;
        this.dataConsistencyConfigurationBundle = dataConsistencyConfigurationBundle;
        this.nonCyclic = nonCyclic;
        this.dbLoggingConfiguration = dbLoggingConfiguration;
        this.populateDescendantCas = populateDescendantCas;
        this.msbWrapperSecurity = msbWrapperSecurity;
    }

    /**
     * Shallow copy: the new instance shares the same client, mapper, properties and other
     * collaborator objects as the source. The provider configuration is read directly from the
     * field rather than through its getter. The initial value is not copied and stays 0.
     */
    public CouchbaseAsyncOperationFields(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields) {
        this.client = couchbaseAsyncOperationFields.getClient();
        this.couchbaseProviderConfiguration = couchbaseAsyncOperationFields.couchbaseProviderConfiguration;
        this.retryStrategy = couchbaseAsyncOperationFields.getRetryStrategy();
        this.mapper = couchbaseAsyncOperationFields.getMapper();
        this.properties = couchbaseAsyncOperationFields.getProperties();
        this.dataConsistencyConfigurationBundle = couchbaseAsyncOperationFields.getDataConsistencyConfigurationBundle();
        this.nonCyclic = couchbaseAsyncOperationFields.isNonCyclic();
        this.dbLoggingConfiguration = couchbaseAsyncOperationFields.getDbLoggingConfiguration();
        this.populateDescendantCas = couchbaseAsyncOperationFields.getPopulateDescendantCas();
        this.msbWrapperSecurity = couchbaseAsyncOperationFields.getMsbWrapperSecurity();
    }

    public void setClient(CouchbaseClient client) {
        this.client = client;
    }

    public void setRetryStrategy(ICouchbaseRetryStrategy retryStrategy) {
        this.retryStrategy = retryStrategy;
    }

    public void setMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public void setProperties(ICouchbaseProviderProperties properties) {
        this.properties = properties;
    }

    public void setDataConsistencyConfigurationBundle(IDataConsistencyConfigurationBundle dataConsistencyConfigurationBundle) {
        this.dataConsistencyConfigurationBundle = dataConsistencyConfigurationBundle;
    }

    public void setNonCyclic(boolean nonCyclic) {
        this.nonCyclic = nonCyclic;
    }

    public void setDbLoggingConfiguration(DBLoggingConfiguration dbLoggingConfiguration) {
        this.dbLoggingConfiguration = dbLoggingConfiguration;
    }

    public CouchbaseClient getClient() {
        return client;
    }

    public ICouchbaseRetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public ICouchbaseProviderProperties getProperties() {
        return properties;
    }

    public IDataConsistencyConfigurationBundle getDataConsistencyConfigurationBundle() {
        return dataConsistencyConfigurationBundle;
    }

    public boolean isNonCyclic() {
        return nonCyclic;
    }

    public DBLoggingConfiguration getDbLoggingConfiguration() {
        return dbLoggingConfiguration;
    }

    public IPopulateDescendantCas getPopulateDescendantCas() {
        return populateDescendantCas;
    }

    public CouchbaseProviderConfiguration getCouchbaseProviderConfiguration() {
        return couchbaseProviderConfiguration;
    }

    public IMsbWrapperSecurity getMsbWrapperSecurity() {
        return msbWrapperSecurity;
    }

    public void setCouchbaseProviderConfiguration(CouchbaseProviderConfiguration couchbaseProviderConfiguration) {
        this.couchbaseProviderConfiguration = couchbaseProviderConfiguration;
    }

    public void setPopulateDescendantCas(IPopulateDescendantCas populateDescendantCas) {
        this.populateDescendantCas = populateDescendantCas;
    }

    public long getInitial() {
        return this.initial;
    }

    public void setInitial(long initial) {
        this.initial = initial;
    }

    /**
     * Leaves this instance unchanged. The copy shares every collaborator but has nonCyclic set to
     * true, so an operation built from it gets no data consistency provider.
     */
    public CouchbaseAsyncOperationFields asNonCyclic() {
        CouchbaseAsyncOperationFields copy = new CouchbaseAsyncOperationFields(this);
        copy.setNonCyclic(true);
        return  copy;
    }
}

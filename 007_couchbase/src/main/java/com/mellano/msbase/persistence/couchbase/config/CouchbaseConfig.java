/*
 * Registers the Couchbase module's default beans: monitoring operations, provider bundle, client
 * switch, data-consistency bundle, idempotency helper, retry strategy, cluster environment and
 * context helper. Three of them are bound through @ConfigurationProperties under
 * backing-services-operations.couchbase, couchbase and couchbase.cluster. Spring fills their
 * setters after the bean method returns the empty instance.
 */
package com.mellano.msbase.persistence.couchbase.config;

import com.mellano.msb.repository.interfaces.dataconsistency.IDataConsistencyConfigurationBundle;
import com.mellano.msbase.persistence.couchbase.ApplicationContextCouchbaseHelper;
import com.mellano.msbase.persistence.couchbase.CouchbaseMonitoringOperations;
import com.mellano.msbase.persistence.couchbase.IApplicationContextCouchbaseHelper;
import com.mellano.msbase.persistence.couchbase.IIdempotencyCouchbaseHelper;
import com.mellano.msbase.persistence.couchbase.IdempotencyCouchbaseHelper;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class CouchbaseConfig {

	@Bean
	@ConfigurationProperties(prefix = "backing-services-operations.couchbase")
	CouchbaseMonitoringOperations couchbaseMonitoringOperations() {
		return new CouchbaseMonitoringOperations();
	}

	@Bean
	@ConfigurationProperties(prefix = "couchbase")
	public ICouchbaseConfigurationBundle couchbaseConfigurationBundle() {
		return new CouchbaseConfigurationBundle();
	}

	@Bean
	public ICouchbaseClientConfiguration couchbaseClientConfiguration() {
		// The @Value field inside this object is injected only because Spring manages the instance
		// returned from this @Bean method.
		return new CouchbaseClientConfiguration();
	}

	@Bean
	public IDataConsistencyConfigurationBundle dataConsistencyConfigurationBundle() { return new DataConsistencyConfigurationBundle();
	}

	@Bean
	public IIdempotencyCouchbaseHelper idempotencyCouchbaseHelper() {return new IdempotencyCouchbaseHelper();}

	@Bean
    public ICouchbaseRetryStrategy iCouchbaseRetryStrategy() {
        return new CouchbaseRetryStrategyBase();
    }

	/**
	 * Binding under couchbase.cluster sets fields such as clusterUrl, ioPoolSize and the
	 * truststore values. The SDK environment itself stays null until init is called with a
	 * provider configuration.
	 */
	@Bean
	@Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
	@ConfigurationProperties(prefix = "couchbase.cluster")
	public ICouchbaseEnvironment couchbaseClusterConfiguration() {
		return new CouchbaseEnvironmentBase();
	}

	@Bean
	public IApplicationContextCouchbaseHelper applicationContextCouchbaseHelper() {
		return new ApplicationContextCouchbaseHelper();
	}

}

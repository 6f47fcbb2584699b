/*
 * Builds the Couchbase SDK ClusterEnvironment from a provider configuration plus cluster-level
 * settings held in its own fields. init resolves the network mode, then builds one of two
 * builders. Both share the event-loop size, exponential-backoff retry, KV connection count and
 * timeouts. The tracing builder adds a threshold tracer and an idle HTTP timeout. A usable
 * truststore adds security settings. Once built, the environment gets an event-bus subscriber when
 * tracing is on. getClusterEnvironment returns null until init has run; the other fields are plain
 * properties meant to be set before init.
 */
package com.mellano.msbase.persistence.couchbase.config;

import com.couchbase.client.core.cnc.Event;
import com.couchbase.client.core.env.IoConfig;
import com.couchbase.client.core.env.IoEnvironment;
import com.couchbase.client.core.env.NetworkResolution;
import com.couchbase.client.core.env.SecurityConfig;
import com.couchbase.client.core.env.ThresholdLoggingTracerConfig;
import com.couchbase.client.core.env.TimeoutConfig;
import com.couchbase.client.core.retry.BestEffortRetryStrategy;
import com.couchbase.client.java.env.ClusterEnvironment;
import com.couchbase.transactions.log.TransactionEvent;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CouchbaseEnvironmentBase implements ICouchbaseEnvironment {

	private static final Logger logger = LoggerFactory.getLogger(CouchbaseEnvironmentBase.class);

	private String clusterUrl;

	/**
	 * SDK event-loop thread count, defaulting to 12. It is read only inside init, so a later
	 * change does not affect an environment already built.
	 */
	private int ioPoolSize = 12;

	/**
	 * Passed to enableTls only when a truststore location is applied; without one, this flag is
	 * never read.
	 */
	private boolean sslEnabled = false;
	private String truststoreLocation;
	private String truststorePassword;
	/**
	 * Null until init runs; each init call replaces it with a newly built environment.
	 */
	private ClusterEnvironment clusterEnvironment;
	private boolean transactionEnabled;
	private String durabilityLevel;
	private String metadataScope;
	private String metadataCollection;

	@Override
	public void init(CouchbaseProviderConfiguration conf) {

		if (logger.isDebugEnabled()) logger.debug("DefaultCouchbaseEnvironment initiated");
		ClusterEnvironment.Builder builder;
		NetworkResolution networkResolution = getNetworkResolution(conf.getNetworkResolution());
		// Both branches below call conf.getProp() without a null check, so init needs a non-null
		// prop. CouchbaseProviderConfiguration's constructor supplies one by default.
		boolean tracingEnabled = conf.getProp() != null
				&& conf.getProp().isTracingEnabled();
		if(tracingEnabled){
			// Threshold, emit interval and sample size come from the properties in milliseconds
			// and counts; the tracer reports KV operations slower than the KV threshold.
			ThresholdLoggingTracerConfig.Builder tracerConfig = ThresholdLoggingTracerConfig.builder()
					.kvThreshold(Duration.ofMillis(conf.getProp().getTracerThreshold())) // Custom KV threshold
					.emitInterval(Duration.ofMillis(conf.getProp().getTracerLogInterval())) // Custom emit interval
					.sampleSize(conf.getProp().getTracerSampleSize()); // Custom sample size

			builder =  ClusterEnvironment.builder()
					.ioEnvironment(IoEnvironment.eventLoopThreadCount(ioPoolSize))
					.retryStrategy(BestEffortRetryStrategy.withExponentialBackoff(Duration.ofMillis(conf.getProp().getRetryStrategyLowerMills()),
							Duration.ofMillis(conf.getProp().getRetryStrategyUpperMills()), conf.getProp().getRetryStrategyFactor()))
					.thresholdLoggingTracerConfig(tracerConfig)
					.timeoutConfig(TimeoutConfig
							.connectTimeout(Duration.ofSeconds(conf.getProp().getConnectTimeoutInSec()))
							.disconnectTimeout(Duration.ofSeconds(conf.getProp().getDisconnectTimeoutInSec()))
							.kvTimeout(Duration.ofSeconds(conf.getProp().getKvTimeoutInSec()))
							.kvDurableTimeout(Duration.ofSeconds(conf.getProp().getKvDurableTimeoutInSec()))
							.managementTimeout(Duration.ofSeconds(conf.getProp().getManagementTimeoutInSec()))
							.searchTimeout(Duration.ofSeconds(conf.getProp().getSearchTimeoutInSec()))
							.viewTimeout(Duration.ofSeconds(conf.getProp().getViewTimeoutInSec()))
							.analyticsTimeout(Duration.ofSeconds(conf.getProp().getAnalyticsTimeoutInSec()))
							.queryTimeout(Duration.ofSeconds(conf.getProp().getQueryTimeoutInSec())))
					.ioConfig(IoConfig.builder().networkResolution(networkResolution)
							.numKvConnections(conf.getProp().getEnvironmentKVEndpoints())
							.idleHttpConnectionTimeout(Duration.ofMillis(conf.getProp().getIdleHttpConnectionTimeout()))
					);
		}else {
			// Same settings as the tracing branch, except that it has no tracer configuration and
			// no idle HTTP connection timeout.
			builder =  ClusterEnvironment.builder()
					.ioEnvironment(IoEnvironment.eventLoopThreadCount(ioPoolSize))
					.retryStrategy(BestEffortRetryStrategy.withExponentialBackoff(Duration.ofMillis(conf.getProp().getRetryStrategyLowerMills()),
							Duration.ofMillis(conf.getProp().getRetryStrategyUpperMills()), conf.getProp().getRetryStrategyFactor()))
					.ioConfig(IoConfig.builder().networkResolution(networkResolution)
							.numKvConnections(conf.getProp().getEnvironmentKVEndpoints())
					)
					.timeoutConfig(TimeoutConfig
							.connectTimeout(Duration.ofSeconds(conf.getProp().getConnectTimeoutInSec()))
							.disconnectTimeout(Duration.ofSeconds(conf.getProp().getDisconnectTimeoutInSec()))
							.kvTimeout(Duration.ofSeconds(conf.getProp().getKvTimeoutInSec()))
							.kvDurableTimeout(Duration.ofSeconds(conf.getProp().getKvDurableTimeoutInSec()))
							.managementTimeout(Duration.ofSeconds(conf.getProp().getManagementTimeoutInSec()))
							.searchTimeout(Duration.ofSeconds(conf.getProp().getSearchTimeoutInSec()))
							.viewTimeout(Duration.ofSeconds(conf.getProp().getViewTimeoutInSec()))
							.analyticsTimeout(Duration.ofSeconds(conf.getProp().getAnalyticsTimeoutInSec()))
							.queryTimeout(Duration.ofSeconds(conf.getProp().getQueryTimeoutInSec())));
		}
		// The "${" check skips a truststore value that still holds an unresolved placeholder. For
		// example, "${TRUSTSTORE}" leaves security settings at the SDK default, so sslEnabled
		// alone never turns TLS on.
		if (truststoreLocation != null && !truststoreLocation.contains("${"))
			builder.securityConfig(buildSecurityConfig());

		clusterEnvironment = builder.build();
		// The event bus is only available once the environment has been built
		if (tracingEnabled) {
			// Every event is logged at trace level; transaction events of WARN severity or higher
			// are logged a second time with a prefix, also at trace.
			clusterEnvironment.eventBus().subscribe(event -> {
				if (logger.isTraceEnabled()) {
					logger.trace(event.toString());
				}

				if (event instanceof TransactionEvent) {
					TransactionEvent te = ((TransactionEvent) event);
					// Ordinal comparison relies on Severity declaring its levels from least to
					// most severe, so WARN and anything after it match.
					if (te.severity().ordinal() >= Event.Severity.WARN.ordinal()) {
						logger.trace("transaction issue {}", te);
					}
				}
			});
		}
	}

	private NetworkResolution getNetworkResolution(String networkResolution) {
		if ( networkResolution == null ) return NetworkResolution.AUTO ;

		// Matching is case-sensitive: "External", or any other unlisted value, falls through to
		// AUTO, just as null does.
		switch (networkResolution) {
			case "default": return NetworkResolution.DEFAULT;
			case "external": return NetworkResolution.EXTERNAL;
			default:return NetworkResolution.AUTO;
		}
	}

	/**
	 * Optional.empty() gives no explicit keystore type, so the SDK chooses the format when it
	 * reads the file at truststoreLocation.
	 */
	private com.couchbase.client.core.env.SecurityConfig.Builder buildSecurityConfig() {
		return SecurityConfig
				.trustStore(
					Paths.get(truststoreLocation), truststorePassword,
					Optional.empty())
				.enableTls(sslEnabled);
	}

	@Override
	public String getClusterUrl() {
		return clusterUrl;
	}

	@Override
	public ClusterEnvironment getClusterEnvironment() {
		return clusterEnvironment;
	}

	@Override
	public void setClusterUrl(String clusterUrl) {
		this.clusterUrl = clusterUrl;
	}

	@Override
	public boolean getTransactionEnabled() {
		return transactionEnabled;
	}

	@Override
	public void setTransactionEnabled(boolean enabled) {
		this.transactionEnabled = enabled;
	}

	@Override
	public String getDurabilityLevel() {
		return durabilityLevel;
	}

	@Override
	public void setDurabilityLevel(String durabilityLevel) {
		this.durabilityLevel = durabilityLevel;
	}

	@Override
	public int getIoPoolSize() {
		return ioPoolSize;
	}

	@Override
	public void setIoPoolSize(int ioPoolSize) {
		this.ioPoolSize = ioPoolSize;
	}

	@Override
	public boolean isSslEnabled() {
		return sslEnabled;
	}

	@Override
	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	@Override
	public String getTruststoreLocation() {
		return truststoreLocation;
	}

	@Override
	public void setTruststoreLocation(String truststoreLocation) {
		this.truststoreLocation = truststoreLocation;
	}

	@Override
	public String getTruststorePassword() {
		return truststorePassword;
	}

	@Override
	public void setTruststorePassword(String truststorePassword) {
		this.truststorePassword = truststorePassword;
	}

	@Override
	public String getMetadataScope() {
		return metadataScope;
	}

	@Override
	public void setMetadataScope(String metadataScope) {
		this.metadataScope = metadataScope;
	}

	@Override
	public String getMetadataCollection() {
		return metadataCollection;
	}

	@Override
	public void setMetadataCollection(String metadataCollection) {
		this.metadataCollection = metadataCollection;
	}
}

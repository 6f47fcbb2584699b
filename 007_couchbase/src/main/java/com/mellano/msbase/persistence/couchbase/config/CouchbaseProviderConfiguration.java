/*
 * Per-provider settings bound from couchbase.providers.<name>: bucket, scope, collection,
 * credentials and wait-until-ready limits. It also holds nested groups for SDK properties, retry,
 * pessimistic-lock retry and JSON serialization. The constructor gives each nested group a default
 * instance, so property binding fills existing objects. Readers such as
 * CouchbaseEnvironmentBase.init can therefore call getProp() without a null check unless a setter
 * replaces it.
 */
package com.mellano.msbase.persistence.couchbase.config;

public class CouchbaseProviderConfiguration {

	/**
	 * CouchbaseEnvironmentBase maps "default" and "external" to those modes; null or any other
	 * value gives AUTO.
	 */
	private String networkResolution;

	private String bucketName;

	/**
	 * "_default" is Couchbase's built-in scope and collection name, used when none is configured.
	 */
	private String scope = "_default";

	private String collection = "_default";

	/**
	 * Both wait limits default to 60 when no property is bound.
	 */
	private int bucketWaitUntilReadySec = 60;

	private int clusterWaitUntilReadySec = 60;
	
	private String username;
	
	private String password;

	private CouchbaseProviderPropertiesBase prop;

	/**
	 * Declared as the concrete base class, unlike retryPessimistic, whose interface type lets a
	 * setter supply any implementation.
	 */
	private CouchbaseRetryStrategyBase retry;

	private ICouchbaseRetryStrategy retryPessimistic;

	private JsonSerializationPropertiesBase serialization;

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public CouchbaseProviderPropertiesBase getProp() {
		return prop;
	}

	public void setProp(CouchbaseProviderPropertiesBase prop) {
		this.prop = prop;
	}

	public CouchbaseRetryStrategyBase getRetry() {
		return retry;
	}

	public void setRetry(CouchbaseRetryStrategyBase retry) {
		this.retry = retry;
	}

	public ICouchbaseRetryStrategy getRetryPessimistic() {
		return retryPessimistic;
	}

	public void setRetryPessimistic(ICouchbaseRetryStrategy retryPessimistic) {
		this.retryPessimistic = retryPessimistic;
	}

	public JsonSerializationPropertiesBase getSerialization() {
		return serialization;
	}

	public void setSerialization(JsonSerializationPropertiesBase serialization) {
		this.serialization = serialization;
	}
	
	public CouchbaseProviderConfiguration() {
		prop = new CouchbaseProviderPropertiesBase();
		retry = new CouchbaseRetryStrategyBase();
		// The pessimistic retry defaults to the get-async-lock strategy rather than
		// CouchbaseRetryStrategyBase, so the two retry groups differ unless overridden.
		retryPessimistic = new GetAsyncLockCouchbaseRetryStrategy();
		serialization = new JsonSerializationPropertiesBase();
	}

	public int getBucketWaitUntilReadySec() {
		return bucketWaitUntilReadySec;
	}

	public void setBucketWaitUntilReadySec(int bucketWaitUntilReadySec) {
		this.bucketWaitUntilReadySec = bucketWaitUntilReadySec;
	}

	public int getClusterWaitUntilReadySec() {
		return clusterWaitUntilReadySec;
	}

	public void setClusterWaitUntilReadySec(int clusterWaitUntilReadySec) {
		this.clusterWaitUntilReadySec = clusterWaitUntilReadySec;
	}

	public String getNetworkResolution() {
		return networkResolution;
	}

	public void setNetworkResolution(String networkResolution) {
		this.networkResolution = networkResolution;
	}

	public String getScope() { return scope; }

	public void setScope(String scope) {this.scope = scope;}

	public String getCollection() {return collection;}

	public void setCollection(String collection) {this.collection = collection;}
}

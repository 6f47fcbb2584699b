/*
 * Supplies the reactive-client switch from com.mellano.couchbase.client.useReactiveClient, which
 * is false when the property is absent.
 */
package com.mellano.msbase.persistence.couchbase.config;

import org.springframework.beans.factory.annotation.Value;

public class CouchbaseClientConfiguration implements ICouchbaseClientConfiguration {
	@Value("${com.mellano.couchbase.client.useReactiveClient:" + "false" + "}")
	private boolean useReactiveClient;
	
	@Override
	public boolean shouldUseReactiveClient() {
		return useReactiveClient;
	}
}

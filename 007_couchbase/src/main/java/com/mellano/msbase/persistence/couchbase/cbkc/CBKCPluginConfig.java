package com.mellano.msbase.persistence.couchbase.cbkc;

import com.mellano.msbase.persistence.couchbase.cbkc.client.CBKCCouchbaseClient;

import java.util.Map;

import javax.inject.Inject;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * This class loads the configuration of 
 * the couch base client that uses by the CBKCEventHelper to 
 * read documents from Couchbase 
 */
@Lazy
@Configuration 
public class CBKCPluginConfig {

	@Inject
	private DefaultListableBeanFactory beanFactory;


	/**
	 * reloads the CBKC Couchbase client with the connector configuration
	 * @param connectorHandlerProperties those are the connector configuration properties from the Kafka connect configuration
	 */
	public void updateConfiguration(Map<String, String> connectorHandlerProperties){
		// registerSingleton rejects a name that is already bound, so any existing
		// "couchbaseClient" singleton is removed first.
		CBKCCouchbaseClient couchbaseClient =	new CBKCCouchbaseClient(connectorHandlerProperties);
		if (beanFactory.containsSingleton("couchbaseClient")) {
			beanFactory.destroySingleton("couchbaseClient");
		}
		beanFactory.registerSingleton("couchbaseClient", couchbaseClient);
	}

	@Bean
	public  ICBKCEventHelper EventHelper(){
		return new CBKCEventHelper();
	}
}

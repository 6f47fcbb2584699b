package com.mellano.example.ms;

import com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider;
import com.mellano.msbase.persistence.couchbase.DataConsistencyEventsProvider;
import com.mellano.msbase.persistence.couchbase.ICouchbaseDTOProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The Couchbase provider of the example (settings under {@code couchbase.providers.example.*}
 * and {@code couchbase.cluster.*}) and the data-consistency events of its documents.
 */
@Configuration
public class CouchbaseProviders {

	@Bean
	public ICouchbaseDTOProvider couchbaseDTOProvider() {
		return new CouchbaseDTOProvider("example");
	}

	@Bean
	public DataConsistencyEventsProvider dataConsistencyEventsProvider(ICouchbaseDTOProvider couchbaseDTOProvider) {
		return new DataConsistencyEventsProvider(couchbaseDTOProvider);
	}
}

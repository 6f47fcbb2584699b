/*
 * Registers the DTO clone service, the data consistency events repository and the ID generator
 * factory as Spring beans. Each method returns a new instance of the implementation behind its
 * interface type. Under Spring's default singleton scope, one instance of each is shared by all
 * injection points.
 */
package com.mellano.msbase.persistence.couchbase.config;

import com.mellano.msbase.persistence.couchbase.dataconsistency.implementation.DataConsistencyEventsRepository;
import com.mellano.msbase.persistence.couchbase.dataconsistency.interfaces.IDataConsistencyEventsRepository;
import com.mellano.msbase.persistence.couchbase.repository.dto.services.implementation.CloneCouchbaseDtoService;
import com.mellano.msbase.persistence.couchbase.repository.dto.services.interfaces.ICloneCouchbaseDtoService;
import com.mellano.msbase.persistence.couchbase.utils.CouchbaseIdGeneratorFactory;
import com.mellano.msbase.persistence.couchbase.utils.ICouchbaseIdGeneratorFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CouchbaseServicesConfig {

    @Bean
    ICloneCouchbaseDtoService cloneCouchbaseDtoService() {
        return new CloneCouchbaseDtoService();
    }

    @Bean
    public IDataConsistencyEventsRepository dataConsistencyEventsRepository() {
        return new DataConsistencyEventsRepository();
    }

    @Bean
    public ICouchbaseIdGeneratorFactory couchbaseIdGeneratorFactory() {
        return new CouchbaseIdGeneratorFactory();
    }
}

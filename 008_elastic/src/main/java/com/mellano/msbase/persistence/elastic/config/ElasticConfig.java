/*
 * Spring configuration that registers the Elasticsearch components as beans, active only when
 * elasticsearchConfig.enabled is true; a missing property leaves it off. Each bean method just
 * constructs its class. The container then fills the @Inject and @Value fields and runs the
 * @PostConstruct init methods, where the crud and provider beans open their clients through the
 * initializer bean.
 */
package com.mellano.msbase.persistence.elastic.config;

import com.mellano.msbase.persistence.elastic.IElasticCrud;
import com.mellano.msbase.persistence.elastic.IElasticProvider;
import com.mellano.msbase.persistence.elastic.IElasticQuery;
import com.mellano.msbase.persistence.elastic.implementation.ElasticCrud;
import com.mellano.msbase.persistence.elastic.implementation.ElasticProvider;
import com.mellano.msbase.persistence.elastic.implementation.ElasticQuery;
import com.mellano.msbase.persistence.elastic.interfaces.IElasticInitializer;
import com.mellano.msbase.persistence.elastic.interfaces.ISearchableDTOMapper;
import com.mellano.msbase.persistence.elastic.mappers.JsonNodeToSearchableDTOMapper;
import com.mellano.msbase.persistence.elastic.repository.dto.BeanFactoryDTO;
import com.mellano.msbase.persistence.elastic.repository.dto.interfaces.IBeanFactoryDTO;
import com.mellano.msbase.persistence.elastic.utils.ElasticInitializer;
import com.mellano.msbase.persistence.elastic.utils.PathBuilder;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(value = "elasticsearchConfig.enabled", matchIfMissing = false)
public class ElasticConfig {
    public ElasticConfig() {
    }

    /**
     * Beans are made with new, so their injected fields are still empty when the method returns;
     * the container fills them afterwards.
     */
    @Bean
    public IElasticProvider elasticProvider() {
        return new ElasticProvider();
    }

    @Bean
    public IElasticQuery elasticQuery() {
        return new ElasticQuery();
    }

    @Bean
    public IElasticCrud elasticCrud() {
        return new ElasticCrud();
    }

    @Bean
    public IBeanFactoryDTO beanFactoryDTO() {
        return new BeanFactoryDTO();
    }

    @Bean
    public IElasticInitializer elasticInitializer() {
        return new ElasticInitializer();
    }

    /**
     * Registered under the bean name mapper as the ISearchableDTOMapper implementation that maps
     * reply nodes to searchable DTOs.
     */
    @Bean
    public ISearchableDTOMapper mapper() {
        return new JsonNodeToSearchableDTOMapper();
    }

    @Bean
    public PathBuilder pathBuilder() {
        return new PathBuilder();
    }
}

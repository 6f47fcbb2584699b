/*
 * Registers the query-parameter beans: the filter, sort and select parsers, the filter builder and
 * simplifier, an encrypted-search modifier, a Parameters object and a domain finder. The modifier
 * is picked by property. When the encrypted-fields search property is "true",
 * EncryptedSearchModifier is created; otherwise the pass-through modifier fills the slot. Scopes
 * differ on purpose: each lookup of Parameters gets a fresh instance, while
 * ApplicationDomainFinder lives for one HTTP request.
 */
package com.mellano.msbase.queryparameters.config;

import com.mellano.msbase.queryparameters.EncryptedSearchModifier;
import com.mellano.msbase.queryparameters.FilterParameterBuilder;
import com.mellano.msbase.queryparameters.FilterParameterParser;
import com.mellano.msbase.queryparameters.FilterSimplifier;
import com.mellano.msbase.queryparameters.IEncryptedSearchModifier;
import com.mellano.msbase.queryparameters.IFilterParameterBuilder;
import com.mellano.msbase.queryparameters.IFilterParameterParser;
import com.mellano.msbase.queryparameters.IFilterSimplifier;
import com.mellano.msbase.queryparameters.ISelectAttributesParser;
import com.mellano.msbase.queryparameters.ISortFieldParser;
import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.queryparameters.SelectAttributesParser;
import com.mellano.msbase.queryparameters.SortFieldParser;
import com.mellano.msbase.queryparameters.utils.ApplicationDomainFinder;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.web.context.annotation.RequestScope;

@Configuration
public class MsbQueryParamsConfig {

    @Bean
    public IFilterSimplifier filterSimplifier() {
        return new FilterSimplifier();
    }

    @Bean
    public ISortFieldParser sortFieldParser() {
        return new SortFieldParser();
    }

    @Bean
    public IFilterParameterBuilder filterParameterBuilder() {
        return new FilterParameterBuilder();
    }

    @Bean
    public IFilterParameterParser filterParameterParser() {
        return new FilterParameterParser();
    }

    @Bean
    public ISelectAttributesParser selectAttributesParser() {
        return new SelectAttributesParser();
    }

    @Bean
    @ConditionalOnProperty(name = "com.mellano.msb.filter-parameter-parser.search-encrypted-fields.enabled", havingValue="true")
    public IEncryptedSearchModifier encryptedSearchModifier() {
        return new EncryptedSearchModifier();
    }

    /**
     * ConditionalOnMissingBean matches on the return type, so this pass-through is skipped
     * whenever the property-enabled modifier or any other IEncryptedSearchModifier bean is already
     * registered.
     */
    @Bean
    @ConditionalOnMissingBean
    public IEncryptedSearchModifier disabledEncryptedSearchModifier() {
        return new DisabledEncryptedSearchModifier();
    }

    /**
     * A new instance, with its parsers injected, for each caller; the caller hands it the request.
     */
    @Bean
    @Scope("prototype")
    public Parameters parameters() {
        return new Parameters();
    }

    /**
     * Request scope bounds the finder's cached domain to one request; a single shared instance
     * would keep returning the first request's domain to every later one.
     */
    @Bean
    @RequestScope
    ApplicationDomainFinder applicationDomainFinder() {
        return new ApplicationDomainFinder();
    }
}

/*
 * Forwards update, insert and get of couchbase DTOs to an optionally injected
 * ICouchbaseDTOProvider. Each public method checks the Optional first and, when no provider bean
 * exists, logs and throws a RuntimeException rather than returning null.
 */
package com.mellano.msbase.persistence.couchbase;

import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCouchbaseHelper {

    private static final Logger logger = LoggerFactory.getLogger(AbstractCouchbaseHelper.class);

    /**
     * Optional injection lets the helper be created without a provider bean; the gap only shows
     * when a delegating method is called.
     */
    @Inject
    protected Optional<ICouchbaseDTOProvider> provider;

    public IBaseCouchbaseDTO update(IBaseCouchbaseDTO object) {
        if (provider.isPresent()) {
            return provider.get().update(object);
        } else {
            throw couchbaseDTOProviderBeanNotFoundError();
        }
    }

    public IBaseCouchbaseDTO insert(IBaseCouchbaseDTO object) {
        if (provider.isPresent()) {
            return provider.get().insert(object);
        } else {
            throw couchbaseDTOProviderBeanNotFoundError();
        }
    }

    public IBaseCouchbaseDTO get(String key, Class<? extends IBaseCouchbaseDTO> objectType) {
        if (provider.isPresent()) {
            return provider.get().get(key, objectType);
        } else {
            throw couchbaseDTOProviderBeanNotFoundError();
        }
    }

    /**
     * Returns rather than throws, so callers can write "throw
     * couchbaseDTOProviderBeanNotFoundError()" and every branch visibly ends; the message is
     * logged at creation.
     */
    protected RuntimeException couchbaseDTOProviderBeanNotFoundError() {
        String message = "ICouchbaseDTOProvider bean is never instantiated";
        logger.error(message);
        return new RuntimeException(message);
    }
}

/*
 * Passes lock, unlock and expiration settings through to an optional DTO provider held in the
 * inherited provider field. setProvider must supply that provider first; without one, getLocked
 * and unlock throw, while setTtl quietly does nothing.
 */
package com.mellano.msbase.persistence.couchbase;

import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;

import java.util.Optional;

public class IdempotencyCouchbaseHelper extends AbstractCouchbaseHelper implements IIdempotencyCouchbaseHelper {

    /**
     * Adds or replaces the ttlKey entry in the provider's expiration map, so later expiration
     * lookups for that key see ttlValue.
     */
    public void setTtl(String ttlKey, int ttlValue) {
        provider.map(ICouchbaseDTOProvider::getProviderProperties)
                .ifPresent(providerProperties -> providerProperties.getExpirationByType().put(ttlKey, ttlValue));
    }

    public IBaseCouchbaseDTO getLocked (String key, Class<? extends IBaseCouchbaseDTO> objectType) {
        if (provider.isPresent()){
            return provider.get().getLocked(key, objectType);
        } else {
            throw couchbaseDTOProviderBeanNotFoundError();
        }
    }

    public void unlock(IBaseCouchbaseDTO object) {
        if (provider.isPresent()){
            provider.get().unlock(object);
        } else {
            throw couchbaseDTOProviderBeanNotFoundError();
        }
    }

    public void setProvider (Optional<ICouchbaseDTOProvider> iCouchbaseDTOProvider) {
        provider = iCouchbaseDTOProvider;
    }

}

/*
 * Adds setTtl, upsert and delete to the base helper, and unlike the inherited methods these
 * silently do nothing when no provider bean is present. A TTL is stored by writing into the
 * provider's expiration-by-type properties map.
 */
package com.mellano.msbase.persistence.couchbase;

import com.mellano.msbase.persistence.couchbase.config.ICouchbaseProviderProperties;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationContextCouchbaseHelper extends AbstractCouchbaseHelper implements IApplicationContextCouchbaseHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationContextCouchbaseHelper.class);

    @Override
    public void setTtl(String ttlKey, int ttlValue) {
        provider.ifPresent(iCouchbaseDTOProvider -> setTtl(iCouchbaseDTOProvider, ttlKey, ttlValue));
    }

    @Override
    public void upsert(IBaseCouchbaseDTO object) {
        provider.ifPresent(iCouchbaseDTOProvider -> iCouchbaseDTOProvider.upsert(object));
    }

    @Override
    public void delete(IBaseCouchbaseDTO object) {
        provider.ifPresent(iCouchbaseDTOProvider -> iCouchbaseDTOProvider.delete(object));
    }

    /**
     * The map from getExpirationByType is changed in place, so later readers of those properties
     * see the new value, and a second call with the same key overwrites the first.
     */
    private void setTtl(ICouchbaseDTOProvider couchbaseDTOProvider, String ttlKey, int ttlValue) {
        ICouchbaseProviderProperties providerProperties = couchbaseDTOProvider.getProviderProperties();
        if (providerProperties != null) {
            providerProperties.getExpirationByType().put(ttlKey, ttlValue);
        } else {
            LOGGER.warn("Not setting ttl because the provider is not associated with properties");
        }
    }
}

/*
 * Chooses a document's expiration: the per-type value from the properties' expiration map if one
 * is present, or else the bucket-wide expiration.
 */
package com.mellano.msbase.persistence.couchbase.repository.dto.services.implementation;

import com.mellano.msbase.persistence.couchbase.config.ICouchbaseProviderProperties;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.repository.dto.services.interfaces.ICalculatorTTL;
import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IKey;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculatorTTL implements ICalculatorTTL {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalculatorTTL.class);

    @Override
    public int getExpiration(IBaseCouchbaseDTO dto,
        ICouchbaseProviderProperties properties) {
        String type;
        int expiration = properties.getBucketExpiration();
        Map<String, Integer> expirationPerEntity = properties.getExpirationByType();
        // Casts the DTO to IBaseDTO and its key to IKey; any exception here, such as a failed cast
        // or a null key, is logged at debug level and the bucket expiration is returned.
        try {
            type = ((IKey) ((IBaseDTO<?>) dto).getKey()).getEntityType();
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
            return expiration;
        }

        // Example: with map {"order": 60} and bucket expiration 0, type "order" gives 60 and type
        // "user" gives 0.
        return expirationPerEntity.getOrDefault(type, expiration);
    }


    @Override
    public int getExpiration(String docType, ICouchbaseProviderProperties properties) {

        int expiration = properties.getBucketExpiration();
        Map<String, Integer> expirationPerEntity = properties.getExpirationByType();
        return expirationPerEntity.getOrDefault(docType, expiration);
    }
}

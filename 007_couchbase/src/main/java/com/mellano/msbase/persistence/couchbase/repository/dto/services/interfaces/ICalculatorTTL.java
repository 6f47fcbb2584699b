/*
 * Contract for resolving an expiration either from a DTO or from a document type string, using the
 * expiration settings in the provider properties.
 */
package com.mellano.msbase.persistence.couchbase.repository.dto.services.interfaces;

import com.mellano.msbase.persistence.couchbase.config.ICouchbaseProviderProperties;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;

public interface ICalculatorTTL {

    int getExpiration(IBaseCouchbaseDTO dto, ICouchbaseProviderProperties properties);

    int getExpiration(String docType, ICouchbaseProviderProperties properties);
}

package com.mellano.msbase.persistence.couchbase;

import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;

/**
 * Supporting interface to allow updating descendant cas value for a document.
 *
 */
public interface IPopulateDescendantCas {
    /**
     * Sets descendant CAS values on the given DTO.
     */
    void populate(IBaseCouchbaseDTO couchbaseDTO);
}

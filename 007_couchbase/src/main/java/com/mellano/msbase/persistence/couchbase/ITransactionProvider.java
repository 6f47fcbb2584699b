/*
 * Exposes what transactional code needs from a storage provider: the transaction manager, the
 * default collection, and conversion from DTOs to JSON objects and back into a given DTO class.
 */
package com.mellano.msbase.persistence.couchbase;

import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.couchbase.client.java.Collection;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.transactions.Transactions;

import java.util.List;

public interface ITransactionProvider {

    Transactions getTransactions();

    Collection getDefaultCollection();

    List<JsonObject> transformDtoToJson(java.util.Collection<? extends IBaseCouchbaseDTO> dtoList);

    List<? extends IBaseCouchbaseDTO> transformJsonToDto(List<JsonObject> jsonList,
                                                         Class<? extends IBaseCouchbaseDTO> responseClazz);
}

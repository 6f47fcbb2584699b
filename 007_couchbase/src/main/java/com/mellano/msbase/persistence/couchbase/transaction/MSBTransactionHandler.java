/*
 * Deprecated handler whose four methods ignore their arguments and return null, so any caller of
 * createOrGet, join, commit or rollback gets a null transaction back and must handle it.
 */
package com.mellano.msbase.persistence.couchbase.transaction;

import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;

import java.util.Collection;

@Deprecated(since = "2020-12-01",forRemoval = true)
public class MSBTransactionHandler {

	public MSBTransaction createOrGet(String messageId,boolean alwaysCreate) {
		
		return null;
	}

	public MSBTransaction join(MSBTransaction transaction, Collection<? extends IBaseCouchbaseDTO> deleted, Collection<? extends IBaseCouchbaseDTO> updated,
			Collection<? extends IBaseCouchbaseDTO> inserted) {
		return null;
	}

	public MSBTransaction commit(MSBTransaction transaction) {
		return null;
	}

	public MSBTransaction rollback(MSBTransaction transaction, Collection<? extends IBaseCouchbaseDTO> additionalRollbacks) {
		return null;
	}
	
}

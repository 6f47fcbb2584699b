package com.mellano.msbase.persistence.couchbase.transaction;

import java.util.Collection;

/**
 * Applies deletes, updates and inserts of T. One overload also takes an id and an alwaysCreate
 * flag.
 */
public interface ICouchbaseMutator<T>{


	/**
	 * perform the state updates
	 * @param id
	 * @param deletes
	 * @param updates
	 * @param inserts
	 * @param alwaysCreate
	 */
	public void mutate(String id,
					   Collection<? extends T> deletes,
					   Collection<? extends T> updates,
					   Collection<? extends T> inserts,
					   boolean alwaysCreate);
	/**
	 * perform the state updates
	 * @param deletes
	 * @param updates
	 * @param inserts
	 */
	public void mutate(Collection<? extends T> deletes,
					   Collection<? extends T> updates,
					   Collection<? extends T> inserts);

	

}

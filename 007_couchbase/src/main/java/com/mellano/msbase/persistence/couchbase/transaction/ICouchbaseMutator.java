package com.mellano.msbase.persistence.couchbase.transaction;

import java.util.Collection;

/**
 * Applies inserts, updates and deletes of T. One overload also takes an id and an alwaysCreate
 * flag.
 */
public interface ICouchbaseMutator<T>{


	/**
	 * perform the state updates
	 * @param id
	 * @param inserts
	 * @param updates
	 * @param deletes
	 * @param alwaysCreate
	 */
	public void mutate(String id,
					   Collection<? extends T> inserts,
					   Collection<? extends T> updates,
					   Collection<? extends T> deletes,
					   boolean alwaysCreate);
	/**
	 * perform the state updates
	 * @param inserts
	 * @param updates
	 * @param deletes
	 */
	public void mutate(Collection<? extends T> inserts,
					   Collection<? extends T> updates,
					   Collection<? extends T> deletes);

	

}

/*
 * Deprecated holder of three lists of mutation elements (inserts, updates and deletes), each
 * starting as an empty ArrayList; the setters replace the list reference, so passing null makes
 * the matching getter return null.
 */
package com.mellano.msbase.persistence.couchbase.transaction;

import java.util.ArrayList;
import java.util.List;

@Deprecated(since = "2020-12-01",forRemoval = true)
public class MSBMutation {

	private List<MSBMutationElement> inserts = new ArrayList<> ();

	public List<MSBMutationElement> getInserts() {
		return inserts;
	}

	public void setInserts(List<MSBMutationElement> inserts) {
		this.inserts = inserts;
	}
	
	private List<MSBMutationElement> updates = new ArrayList<> ();

	public List<MSBMutationElement> getUpdates() {
		return updates;
	}

	public void setUpdates(List<MSBMutationElement> updates) {
		this.updates = updates;
	}
	
	private List<MSBMutationElement> deletes = new ArrayList<> ();

	public List<MSBMutationElement> getDeletes() {
		return deletes;
	}

	public void setDeletes(List<MSBMutationElement> deletes) {
		this.deletes = deletes;
	}
	
	
	
}

/*
 * Ordered, iterable list of sort fields in the order they were added. getSortFields and the
 * iterator expose the same live list, and toString prints only that list.
 */
package com.mellano.msbase.queryparameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SortFields implements Iterable<SortField>, Serializable {

	private static final long serialVersionUID = 1L;

	private List<SortField> sortFields = new ArrayList<>();

	public void add(SortField sortField) {
		sortFields.add(sortField);
	}

	public List<SortField> getSortFields() {
		return sortFields;
	}

	@Override
	public Iterator<SortField> iterator() {
		return sortFields.iterator();
	}

	@Override
	public String toString() {
		return sortFields.toString();
	}

}

/*
 * Holds one sort field and its direction, ascending unless set otherwise; toString gives the name
 * followed by " asc" or " desc", e.g. "total desc", which the sort-list tests compare against.
 */
package com.mellano.msbase.queryparameters;

import java.io.Serializable;

/**
 * One field of the sort parameter and its direction.
 */
public class SortField implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fieldName;
	private boolean ascending = true;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public String toString() {
		return fieldName + (ascending ? " asc" : " desc");
	}

}

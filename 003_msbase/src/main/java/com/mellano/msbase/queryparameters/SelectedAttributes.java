/*
 * Result of parsing a fields parameter: an ordered list of SelectionAttribute entries plus flags
 * for the all-fields and no-fields cases. Both list getters and the iterator expose the same live
 * list, so a change made through one is seen by the others.
 */
package com.mellano.msbase.queryparameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectedAttributes implements Iterable<SelectionAttribute>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Marked transient, so Java serialization writes only the two flags and not this list.
	 */
	private transient List<SelectionAttribute> selectAttributes = new ArrayList<>();
	private boolean isNoneFields = false;
	private boolean isAllFields = false;

	public List<SelectionAttribute> getSelectAttributes() {
		return selectAttributes;
	}

	public boolean isNoneFields() {
		return isNoneFields;
	}

	public void setNoneFields(boolean noneFields) {
		isNoneFields = noneFields;
	}

	public boolean isAllFields() {
		return isAllFields;
	}

	public void setAllFields(boolean allFields) {
		isAllFields = allFields;
	}

	@Override
	public String toString() {
		return "SelectedAttributes{" +
				"isNoneFields=" + isNoneFields +
				", isAllFields=" + isAllFields +
				", selectAttributes=" + selectAttributes +
				'}';
	}

	public void add(SelectionAttribute selectedAttribute) {
		selectAttributes.add(selectedAttribute);
	}

	public List<SelectionAttribute> getSelectionAttributes() {
		return selectAttributes;
	}

	@Override
	public Iterator<SelectionAttribute> iterator() {
		return selectAttributes.iterator();
	}

}

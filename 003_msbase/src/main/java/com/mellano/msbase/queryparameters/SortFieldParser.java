/*
 * Turns sort values like "-name,+age,city" into SortFields, one SortField per comma-separated
 * token, in order. A leading minus means descending, while a leading plus or no marker means
 * ascending, and the marker is stripped from the field name. Blank tokens are skipped.
 */
package com.mellano.msbase.queryparameters;

import java.util.List;

public class SortFieldParser implements ISortFieldParser {

	@Override
	public SortFields parseSortParameterValue(List<String> sortParamValues) {
		SortFields sortFields = new SortFields();
		for (String sortParamValue : sortParamValues) {
			parseAndAddSortParameterMultiValue(sortParamValue, sortFields);
		}
		return sortFields;
	}

	@Override
	public SortFields parseSortParameterValue(String sortParamValue) {
		SortFields sortFields = new SortFields();
		parseAndAddSortParameterMultiValue(sortParamValue, sortFields);
		return sortFields;
	}

	private void parseAndAddSortParameterMultiValue(String sortFieldStr, SortFields sortFields) {
		String[] sortFieldStringTokens = sortFieldStr.split(",");
		for (String sortFieldToken : sortFieldStringTokens) {
			parseAndAddSortParameterValue(sortFieldToken, sortFields);
		}
	}

	/**
	 * The token is trimmed before its first character is read, so " -x" still sorts x descending.
	 * A lone "-" gives an empty field name.
	 */
	private void parseAndAddSortParameterValue(String sortFieldStr, SortFields sortFields) {
		if (!isEmpty(sortFieldStr)) {
			SortField sortField = new SortField();
			sortFieldStr = sortFieldStr.trim();
			char sortMarker = sortFieldStr.charAt(0);
			sortField.setAscending(sortMarker != '-');

			String fieldName;

			if (sortMarker != '-' && sortMarker != '+') {
				fieldName = sortFieldStr;
			} else {
				fieldName = sortFieldStr.substring(1);
			}
			sortField.setFieldName(fieldName);
			sortFields.add(sortField);
		}
	}

	private boolean isEmpty(String filterValue) {
		return filterValue == null || filterValue.trim().isEmpty();
	}

}

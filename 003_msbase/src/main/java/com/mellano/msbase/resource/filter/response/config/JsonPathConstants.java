/*
 * Collects the string tokens, keywords and error messages shared by the JSON path filter classes.
 */
package com.mellano.msbase.resource.filter.response.config;

public class JsonPathConstants {

	private JsonPathConstants() {
	}

	public static final String ARRAY_START = "[";
	public static final String ARRAY_END = "]";
	public static final String ARRAY_ATTRIBUTE_START = "['";
	public static final String ARRAY_ATTRIBUTE_END = "']";
	public static final String FIELDS_ATTRIBUTE = "fields";
	public static final String JSON_PATH_DELIMITER = ".";
	public static final String ATTRIBUTE_DELIMITER = ",";
	public static final String ATTRIBUTE_QUOTE = "'";
	public static final String ROOT_PREFIX = "$" + JSON_PATH_DELIMITER;
	/**
	 * Evaluates to '$.[*].', while ROOT_PREFIX is '$.' and ROOT_ARRAY_START is '$['.
	 */
	public static final String ROOT_ARRAY_PREFIX = ROOT_PREFIX + ARRAY_START + "*" + ARRAY_END + JSON_PATH_DELIMITER;
	public static final String ROOT_ELEMENT = "$";
	public static final String ROOT_ARRAY_START = ROOT_ELEMENT + ARRAY_START;
	public static final String SPACE = " ";
	public static final String EMPTY = "";
	public static final String ESCAPE = "\\";
	/**
	 * These are the defaults for JsonPathConfiguration's keyWordAll and keyWordNone, and bound
	 * properties may override them.
	 */
	public static final String KEY_WORD_ALL = "all";
	public static final String KEY_WORD_NONE = "none";
	public static final String QUERY = "@";
	public static final String DEEP_SCAN = JSON_PATH_DELIMITER + JSON_PATH_DELIMITER;
	/**
	 * As a regular expression this matches '[', a minus and one digit. String.replaceAll with
	 * INDEX_FROM_LAST_REPLACEMENT turns 'a[-1]' into 'a[0]', and 'a[-12]' into 'a[02]', since only
	 * one digit is matched.
	 */
	public static final String INDEX_FROM_LAST = ESCAPE + ARRAY_START + "-\\d";
	public static final String INDEX_FROM_LAST_REPLACEMENT = ARRAY_START + "0";
	public static final String EMPTY_NOT_ALLOWED = "Fields cannot be empty.";
	public static final String QUERY_NOT_ALLOWED = "Fields cannot contain query ('@') attribute.";
	public static final String INVALID_SYNTAX = "Failed to parse jsonpath:";

}

/*
 * Kinds of matching a search condition can request, from exact string to fuzzy.
 */
package com.mellano.msbase.persistence.elastic.models.searchcondition;

public enum SearchTypeEnum {
    STRING,
    TEXT,
    WILDCARD,
    REGEX,
    DATE,
    NUMBER,
    FUZZY,
    FAIL
}

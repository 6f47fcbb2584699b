/*
 * Comparison operators for range conditions, each annotated with its symbol.
 */
package com.mellano.msbase.persistence.elastic.models.searchcondition;

public enum CompareEnum {
	GTE,    // >=
	GT,     // >
	LT,     // <
	LTE     // <=
}

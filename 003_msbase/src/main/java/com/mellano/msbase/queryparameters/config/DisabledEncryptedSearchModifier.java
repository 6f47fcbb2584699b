/*
 * Leaves filter conditions untouched: the method hands back the very condition object it receives,
 * with no change.
 */
package com.mellano.msbase.queryparameters.config;

import com.mellano.msbase.queryparameters.FilterCondition;
import com.mellano.msbase.queryparameters.IEncryptedSearchModifier;

public class DisabledEncryptedSearchModifier implements IEncryptedSearchModifier {

	@Override
	public FilterCondition updateConditionForEncryptedSearch(FilterCondition condition) {
		return condition;
	}
}

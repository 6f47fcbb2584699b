package com.mellano.msbase.queryparameters;

/**
 * This module provide support to modify the filter conditions when deal with encrypted fields
 */
public interface IEncryptedSearchModifier {

    /**
     * Called for every parsed condition; the returned condition replaces it in the tree.
     */
    FilterCondition updateConditionForEncryptedSearch(FilterCondition condition);

}

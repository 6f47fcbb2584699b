package com.mellano.msbase.persistence.elastic;

/**
 * This interface will contain the key-value conditions to be used in the search.
 * The implementor may have the option to define nested and complex query conditions.
 */
public interface ISearchCondition
{}

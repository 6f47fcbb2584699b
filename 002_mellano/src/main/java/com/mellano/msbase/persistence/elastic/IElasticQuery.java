/*
 * Turns a set of search options into a query string for Elastic.
 */
package com.mellano.msbase.persistence.elastic;

public interface IElasticQuery {

	public String buildQuery(ISearchOptions options);
}

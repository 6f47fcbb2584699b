package com.mellano.msbase.persistence.elastic;

/**
 * Contract for Elastic provider.
 * Every implementor class may add more methods if needed.
 * > Meaning, this is the minimum API and the provider can extend it as much as they need.
 */
public interface IElasticProvider 
{
    ISearchResultsDTO search(ISearchOptions options, String index);
    ISearchResultsDTO getDocById(String documentId, String index);
    ISearchResultsDTO getSourceById(String documentId, String index);
    /**
     * Returns a boxed Boolean, so a caller that unboxes it must allow for null.
     */
    Boolean checkConnection();
}

package com.mellano.msbase.persistence.elastic;

import java.util.List;

/**
 * Wrapper DTO to wrap around search results that will include aggregated stats along with the matched results from query
 */
public interface ISearchResultsDTO {
    
    List<ISearchableDTO> getResultsList();
    long getTotalResults();
    /**
     * Both totals are set independently, and nothing here ties total pages to total results.
     */
    long getTotalPages();
    
    void setResultsList(List<ISearchableDTO> resultsList);
    void setTotalResults(long totalResults);
    void setTotalPages(long totalPages);
}

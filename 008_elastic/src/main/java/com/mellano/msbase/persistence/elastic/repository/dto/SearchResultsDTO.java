/*
 * Page of search results: the mapped documents plus totals for paging. The totals are set
 * independently and are not computed from the list.
 */
package com.mellano.msbase.persistence.elastic.repository.dto;

import com.mellano.msbase.persistence.elastic.ISearchResultsDTO;
import com.mellano.msbase.persistence.elastic.ISearchableDTO;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsDTO implements ISearchResultsDTO {

    /**
     * Tells Jackson to build SearchableDTO instances for the list elements, since the interface
     * type alone cannot be instantiated on deserialization.
     */
    @JsonDeserialize(contentAs = SearchableDTO.class)
    private List<ISearchableDTO> resultsList = new ArrayList<ISearchableDTO>();
    /**
     * Total hit count across all pages, which can exceed the size of resultsList.
     */
    private long totalResults;
    private long totalPages;

    public List<ISearchableDTO> getResultsList() {
        return resultsList;
    }

    public void setResultsList(List<ISearchableDTO> resultsList) {
        this.resultsList = resultsList;
    }

    public long getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(long totalResults) {
        this.totalResults = totalResults;
    }

    public long getTotalPages() {
        return  totalPages;
    }

    @Override
    public void setTotalPages(long totalPages) {
        this.totalPages = totalPages;
    }
}

/*
 * Declares accessors returning the searchable DTO and the search-results DTO used with the Elastic
 * persistence layer.
 */
package com.mellano.msbase.persistence.elastic.repository.dto.interfaces;

import com.mellano.msbase.persistence.elastic.ISearchResultsDTO;
import com.mellano.msbase.persistence.elastic.ISearchableDTO;

public interface IBeanFactoryDTO {

    public ISearchableDTO getISearchableDTO();

    public ISearchResultsDTO getISearchResultsDTO();
}

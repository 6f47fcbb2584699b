/*
 * Factory the mapper uses to obtain its concrete DTO types, so callers depend only on the
 * interfaces.
 */
package com.mellano.msbase.persistence.elastic.repository.dto;

import com.mellano.msbase.persistence.elastic.ISearchResultsDTO;
import com.mellano.msbase.persistence.elastic.ISearchableDTO;
import com.mellano.msbase.persistence.elastic.repository.dto.interfaces.IBeanFactoryDTO;

public class BeanFactoryDTO implements IBeanFactoryDTO {

	@Override
	public ISearchResultsDTO getISearchResultsDTO() {
		// Each call returns a new, independent instance, so no results are shared between
		// searches.
		return new SearchResultsDTO();
	}
	
	@Override
	public ISearchableDTO getISearchableDTO() {
		return new SearchableDTO();
	}
}

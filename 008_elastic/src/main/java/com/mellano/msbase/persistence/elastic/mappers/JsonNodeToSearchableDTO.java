package com.mellano.msbase.persistence.elastic.mappers;

import javax.inject.Qualifier;

/**
 * Qualifier for the mapper from JsonNode to ISearchableDTO.
 */
@Qualifier
public @interface JsonNodeToSearchableDTO {
}

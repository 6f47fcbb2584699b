package com.mellano.msbase.persistence.elastic.interfaces;

import com.mellano.msbase.persistence.elastic.ISearchableDTO;
import com.fasterxml.jackson.databind.JsonNode;

public interface ISearchableDTOMapper {

    /**
     * Map from json object to ISearchable object
     *
     * @param json json object that represent a document in ES
     * @return ISearchable object
     */
    public ISearchableDTO map(JsonNode json);

    void setExtWrapper(String value);

    /**
     * Maps a get-by-id response; isGetSourceOnly means the node holds only the document source.
     */
    public ISearchableDTO mapById(JsonNode json, boolean isGetSourceOnly);
}

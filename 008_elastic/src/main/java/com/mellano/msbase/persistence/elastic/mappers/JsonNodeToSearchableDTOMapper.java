/*
 * Turns Elasticsearch JSON hits into ISearchableDTO objects obtained from the injected bean
 * factory. map handles one hit of a search response, and mapById handles a get-by-id response or a
 * bare source document. Both first copy extWrapper into wrapperField when it is set, so one
 * setExtWrapper call changes the layout that every later call on this instance reads. An empty
 * wrapperField makes them read metadata from the hit's top-level fields and keep the _source JSON
 * text as content. Otherwise map reads id, version, pathToRoot and rootId from the object named by
 * wrapperField inside _source.
 */
package com.mellano.msbase.persistence.elastic.mappers;

import com.mellano.msbase.persistence.elastic.ISearchableDTO;
import com.mellano.msbase.persistence.elastic.interfaces.ISearchableDTOMapper;
import com.mellano.msbase.persistence.elastic.repository.dto.interfaces.IBeanFactoryDTO;
import com.mellano.msbase.persistence.elastic.utils.ElasticSearchException;
import com.fasterxml.jackson.databind.JsonNode;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Value;

/**
 * Map from json object to ISearchable object
 * json object is a result of executing search api call
 */
@JsonNodeToSearchableDTO
public class JsonNodeToSearchableDTOMapper implements ISearchableDTOMapper {

    /**
     * Name of the object inside _source that carries id and version. An empty string selects the
     * top-level metadata layout instead.
     */
    @Value("${elasticsearchConfig.wrapperField}")
    protected String wrapperField;

    @Inject
    private IBeanFactoryDTO beanFactoryDTO;

    /**
     * When non-null, this replaces wrapperField at the start of map and mapById. Setting it back
     * to null later does not restore the configured value.
     */
    private String extWrapper = null;

    public void setExtWrapper(String extWrapper) {
        this.extWrapper = extWrapper;
    }

    /**
     * Returns null for a null node and throws ElasticSearchException when the hit has no _source.
     * Otherwise it always returns a fresh DTO from the bean factory.
     */
    public ISearchableDTO map(JsonNode node){
        if(extWrapper!=null)
            wrapperField=extWrapper;
        if (node != null) {
            ISearchableDTO searchableDTO = beanFactoryDTO.getISearchableDTO();
            JsonNode nd = node.get("_source");

            if (nd == null) {
                throw new ElasticSearchException("JsonNode: _source doesn't exist.");
            }

            // Top-level layout: each metadata field is set only when present, so absent fields
            // stay at the DTO's defaults. Content is the raw _source JSON string.
            if (wrapperField != null && wrapperField.isEmpty()) {
                // For a hit {"_id":"42","_source":{...}}, checkField finds "_id" and getField
                // returns "42".
                if (checkField(node, "id"))
                    searchableDTO.setId(getField(node, "id"));
                if (checkField(node, "version"))
                    searchableDTO.setVersion(getField(node, "version"));
                if (checkField(node, "index"))
                    searchableDTO.setIndex(getField(node, "index"));
                if (checkField(node, "_type"))
                    searchableDTO.setType(getField(node, "_type"));
                if (node.get("pathToRoot") != null)
                    searchableDTO.setPathToRoot(node.get("pathToRoot").asText());
                if (node.get("rootId") != null)
                    searchableDTO.setRootId(node.get("rootId").asText());
                searchableDTO.setContent(node.get("_source").toString());
            } else {
                // Wrapped layout: id and version must exist inside the wrapper object, while
                // pathToRoot and rootId are optional. Content, index and type are not set on this
                // path.
                searchableDTO.setId(nd.get(wrapperField).get("id").asText());
                searchableDTO.setVersion(nd.get(wrapperField).get("version").asText());
                if (nd.get(wrapperField).get("pathToRoot") != null)
                    searchableDTO.setPathToRoot(nd.get(wrapperField).get("pathToRoot").asText());
                if (nd.get(wrapperField).get("rootId") != null)
                    searchableDTO.setRootId(nd.get(wrapperField).get("rootId").asText());
            }

            return searchableDTO;
        }
        return null;
    }

    /**
     * True when the field exists under its plain name or with a leading underscore.
     */
    private boolean checkField(JsonNode nd, String id) {
        return nd.get(id)!=null || nd.get("_"+id)!=null;
    }

    /**
     * The plain name wins over the prefixed one, so {"id":"a","_id":"b"} yields "a". Returns null
     * when neither exists.
     */
    private String getField(JsonNode nd, String id) {
        if(nd.get(id)!=null)
            return  nd.get(id).asText();
        if(nd.get("_"+id)!=null)
            return nd.get("_"+id).asText();
        return null;
    }

    /**
     * With isGetSourceOnly the node is itself the document, so its whole JSON becomes the content
     * and no metadata is set. Otherwise _source must be present.
     */
    public ISearchableDTO mapById(JsonNode node, boolean isGetSourceOnly) {
        if(extWrapper!=null)
            wrapperField=extWrapper;
        if (node != null) {
            ISearchableDTO searchableDTO = beanFactoryDTO.getISearchableDTO();
            if (isGetSourceOnly) {
                searchableDTO.setContent(node.toString());
            } else {
                JsonNode ndSource = node.get("_source");
                if (ndSource == null) {
                    throw new ElasticSearchException("JsonNode: _source doesn't exist.");
                }

                // Reads only the underscore-prefixed get-response fields (_id, _type, _version,
                // _rootId, _index), with pathToRoot as the one unprefixed field.
                if (wrapperField != null && wrapperField.isEmpty()) {
                    if (node.get("_id") != null)
                        searchableDTO.setId(node.get("_id").asText());
                    if (node.get("_type") != null)
                        searchableDTO.setType(node.get("_type").asText());
                    if (node.get("_version") != null)
                        searchableDTO.setVersion(node.get("_version").asText());
                    if (node.get("pathToRoot") != null)
                        searchableDTO.setPathToRoot(node.get("pathToRoot").asText());
                    if (node.get("_rootId") != null)
                        searchableDTO.setRootId(node.get("_rootId").asText());
                    if (node.get("_index") != null)
                        searchableDTO.setIndex(node.get("_index").asText());
                    searchableDTO.setContent(node.get("_source").toString());
                }

            }
            return searchableDTO;
        }
        return null;
    }


}

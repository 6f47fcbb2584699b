/*
 * Carries one search result from the Elastic provider as plain properties, with the hit's source
 * as a JSON string in content. In the elastic tests, id, index and version come from the hit's
 * metadata; when the mapper's wrapper field is set, id and version are read from that field of the
 * source instead and content stays null. Each getter returns the value last set, null if never
 * set.
 */
package com.mellano.msbase.persistence.elastic.repository.dto;

import com.mellano.msbase.persistence.elastic.ISearchableDTO;
import com.mellano.msbase.repository.key.interfaces.IKey;

import java.util.Date;

/**
 * One search hit: the document's metadata and its source as a JSON string in content.
 */
public class SearchableDTO implements ISearchableDTO {

    private static final long serialVersionUID = 1L;

    /**
     * The document id, or with a wrapper field the wrapper's id value.
     */
    private String id;
    private String index;
    /**
     * A string, e.g. "1" for a document indexed once.
     */
    private String version;
    private String type;
    private String pathToRoot;
    private String rootId;
    /**
     * The source as JSON text; callers parse it to reach fields.
     */
    private String content;
    private IKey key;
    private String optimisticLockingValue;
    private String modelVersion;
    private String createdBy;
    /**
     * createdOn and lastModifiedOn are the Date properties; all others except key are strings.
     */
    private Date createdOn;
    private String lastModifiedBy;
    private Date lastModifiedOn;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPathToRoot() {
        return pathToRoot;
    }

    public void setPathToRoot(String pathToRoot) {
        this.pathToRoot = pathToRoot;
    }

    public String getRootId() {
        return rootId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public IKey getKey() {
        return key;
    }

    public void setKey(IKey key) {
        this.key = key;
    }

    public String getOptimisticLockingValue() {
        return optimisticLockingValue;
    }

    public void setOptimisticLockingValue(String optimisticLockingValue) {
        this.optimisticLockingValue = optimisticLockingValue;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public Date getLastModifiedOn() {
        return lastModifiedOn;
    }

    public void setLastModifiedOn(Date lastModifiedOn) {
        this.lastModifiedOn = lastModifiedOn;
    }
}

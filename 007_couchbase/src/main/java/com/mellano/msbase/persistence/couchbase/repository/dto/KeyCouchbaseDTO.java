/*
 * Adds a typed key and an optional explicit document id to the Couchbase DTO base; getDocumentId
 * uses the explicit id first and otherwise derives one from the key.
 */
package com.mellano.msbase.persistence.couchbase.repository.dto;

import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class KeyCouchbaseDTO<T extends IKey> extends BaseCouchbaseDTO implements IBaseDTO<T> {

    private static final long serialVersionUID = 1L;
    protected T key;

    @JsonIgnore
    protected String documentId;


    @Override
    public String getDocumentId() {
        // an explicitly set document id takes precedence over the one derived from the key
        if (documentId != null) {
            return documentId;
        }
        if (key == null) {
            // With neither an explicit id nor a key, there is no id, so null is returned.
            return null;
        }
        if (key instanceof IComplexKey) {
            IComplexKey complexkey = (IComplexKey) key;
            // A complex key acting as root gives its own string; otherwise the root key's string
            // is used, so child entries resolve to their root document's id.
            if (complexkey.isActingRoot()) {
                return complexkey.toString();
            } else {
                return complexkey.getRootKey().toString();
            }
        } else {
            return key.toString();
        }
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    @Override
    public T getKey() {
        return key;
    }

    @Override
    public void setKey(T key) {
        this.key = key;
    }
}

package com.mellano.msbase.persistence.elastic.models;

import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * KeyElasticDTO is the base of Elastic DTOs that are identified by a key.
 * Holds all common methods and variables
 *
 * @param <T> Key of the DTO
 */
public abstract class KeyElasticDTO<T extends IKey> extends BaseElasticDTO implements IBaseDTO<T> {
    private static final long serialVersionUID = 1L;

    protected T key;
    /**
     * This field hides the parent's documentId and is excluded from JSON. The accessors below use
     * only this one.
     */
    @JsonIgnore
    protected String documentId;


    /* (non-Javadoc)
     * @see com.mellano.msbase.repository.dto.IBaseElasticDTO#getDocumentId()
     */
    @Override
    public String getDocumentId() {
        // An explicit id wins. Otherwise it comes from the key: a complex key that is not acting
        // as root yields its root key's string, so it maps to the root's document.
        if (documentId != null)
            return documentId;
        if (key == null)
            return null;
        if (key instanceof IComplexKey) {
            IComplexKey complexkey = (IComplexKey)key;
            if (complexkey.isActingRoot())
                return complexkey.toString();
            else
                return  complexkey.getRootKey().toString();
        }
        return key.toString();
    }

    @Override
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

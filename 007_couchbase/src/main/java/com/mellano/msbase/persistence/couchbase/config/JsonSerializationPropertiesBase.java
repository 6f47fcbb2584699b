/*
 * Stores both JSON flags in fields. Entity wrapping defaults to off and ignoring empty fields
 * defaults to on. Overriding shouldIgnoreEmptyFields makes the setter take effect, while
 * shouldWrapEntity keeps the inherited default that reads getWrapEntity.
 */
package com.mellano.msbase.persistence.couchbase.config;

public class JsonSerializationPropertiesBase implements IJsonSerializationProperties
{
    boolean wrapEntity = false;
    boolean shouldIgnoreEmptyFields = true;

    @Override
    public boolean getWrapEntity()
    {
        return wrapEntity;
    }

    @Override
    public void setWrapEntity(boolean wrapEntity)
    {
        this.wrapEntity = wrapEntity;
    }

    @Override
    public boolean shouldIgnoreEmptyFields() {
        return shouldIgnoreEmptyFields;
    }

    @Override
    public boolean getShouldIgnoreEmptyFields() {
        return shouldIgnoreEmptyFields;
    }

    @Override
    public void setShouldIgnoreEmptyFields(boolean ignore) {
        shouldIgnoreEmptyFields = ignore;
    }
}

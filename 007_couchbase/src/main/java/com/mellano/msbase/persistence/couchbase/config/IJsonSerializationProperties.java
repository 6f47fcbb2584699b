/*
 * Flags for wrapping entities and ignoring empty fields; the default shouldIgnoreEmptyFields
 * returns true without consulting its getter.
 */
package com.mellano.msbase.persistence.couchbase.config;

@Deprecated(since = "6.12.0", forRemoval = true)
public interface IJsonSerializationProperties
{
    boolean getWrapEntity();
    void setWrapEntity(boolean wrapEntity);
    boolean getShouldIgnoreEmptyFields();
    void setShouldIgnoreEmptyFields(boolean ignore);
    default boolean shouldWrapEntity() {
        return getWrapEntity();
    }

    default boolean shouldIgnoreEmptyFields() { return true; }
}

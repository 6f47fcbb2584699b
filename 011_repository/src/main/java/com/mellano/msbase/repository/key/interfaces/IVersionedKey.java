package com.mellano.msbase.repository.key.interfaces;

/**
 * Entity key interface for including version information in object keys.
 *
 */
public interface IVersionedKey extends IKey {
    /**
     * Getter for the object version.
     *
     * @return the object version.
     */
    String getVersion();

    /**
     * Setter of the object version
     *
     * @param version the version to set.
     */
    void setVersion(String version);

    /**
     * Retrieve a representation of this object key that does not contain the object version.
     *
     * @return a string representation of this object key that does not contain the object version.
     */
    String toStringUnversioned();
}

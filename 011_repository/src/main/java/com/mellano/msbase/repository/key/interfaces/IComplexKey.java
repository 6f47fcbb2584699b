package com.mellano.msbase.repository.key.interfaces;

/**
 * Entity key interface for representing the root key of composition graph. <code>rootKey == null</code> means it is an acting root key.
 *
 */
public interface IComplexKey extends IKey {
    /**
     * Get the root key of the object conceptual graph.
     *
     * @return the root key of the object conceptual graph
     */
    IKey getRootKey();

    /**
     * Setter for the root key of the object conceptual graph.
     *
     * @param rootKey the key to set as this object root key
     */
    void setRootKey(IKey rootKey);

    /**
     * Determine whether this is an acting root.
     * @return {@code true} if this is an acting root, or {@code false} otherwise.
     */
    boolean isActingRoot();
}

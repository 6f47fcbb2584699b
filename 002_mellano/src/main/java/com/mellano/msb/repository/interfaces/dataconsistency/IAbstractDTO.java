package com.mellano.msb.repository.interfaces.dataconsistency;

/**
 * T is the type of the object key
 */
public interface IAbstractDTO<T> {
    /**
     * T is the key type. Raw uses such as IResourceMessageDTO's source lose it.
     */
    T getKey();

    void setKey(T key);
}

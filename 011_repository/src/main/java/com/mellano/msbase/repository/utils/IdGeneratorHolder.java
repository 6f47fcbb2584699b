package com.mellano.msbase.repository.utils;

/**
 * Represents a generator holder.
 *
 */
public interface IdGeneratorHolder {

    /**
     * get id generator.
     * @return id generator.
     */
    IObjectIDGenerator getIdGenerator();
}

package com.mellano.msbase.repository.utils;

import com.mellano.msbase.repository.dto.IBaseDTO;

/**
 * A simple interface for generating object IDs.
 *
 */
public interface IObjectIDGenerator {
    /**
     * Generate a new object ID.
     *
     * @param prefix the prefix for the new object ID.
     *
     * @return a new object ID.
     */
    String generateID(String prefix);


    /**
     * Generate a new object ID.
     *
     * @param dtoClass The class of the object that this ID is about to represent.
     *
     * @return the new object ID.
     */
    String generateID(Class<? extends IBaseDTO<?>> dtoClass);
}

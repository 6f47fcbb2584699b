package com.mellano.msbase.repository.utils;

/**
 * Service for converting long IDs to string IDs that appear to be random.
 *
 */
public interface IIdToRandomUUIDConverter {
    /**
     * randomize a number
     * @param number a given number to randomize
     * @return number's randomization as a string
     */
    String randomize(long number);
}

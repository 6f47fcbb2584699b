package com.mellano.msbase.repository.utils;

import java.security.SecureRandom;

/**
 * Interface for holding secure random generator.
 *
 */
public interface ISecureRandomHolder {
    /**
     * Retrieves the secure random generator.
     *
     * @return the secure random generator.
     */
    SecureRandom getSecureRandom();
}

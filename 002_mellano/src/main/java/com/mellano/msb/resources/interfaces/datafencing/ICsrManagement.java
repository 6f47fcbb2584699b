package com.mellano.msb.resources.interfaces.datafencing;

/**
 * Detects whether a user acts through an assisted channel (as a CSR).
 */
public interface ICsrManagement {
}

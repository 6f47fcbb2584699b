package com.mellano.msbase.privatedata.logging.interfaces;

/**
 * Marker interface for privacy data configuration loaders
 *
 */
public interface IPrivacyDataConfigLoader {

    /*
     * Empty interface
     *
     */
}

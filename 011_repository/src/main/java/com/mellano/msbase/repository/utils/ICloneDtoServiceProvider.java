package com.mellano.msbase.repository.utils;

import com.mellano.msbase.repository.dto.services.interfaces.ICloneDtoService;

/**
 * A provider implementation that is able to provide a service that creates a clone of a DTO.
 *
 */
public interface ICloneDtoServiceProvider {
    /**
     * Retrieves the clone service.
     *
     * @return the clone service.
     */
    ICloneDtoService getCloneDtoService();
}

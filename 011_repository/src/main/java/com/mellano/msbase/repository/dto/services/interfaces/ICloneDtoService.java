package com.mellano.msbase.repository.dto.services.interfaces;

import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IKey;

/**
 * Service interface for creating a clone of a DTO.
 *
 */
public interface ICloneDtoService {
    /**
     * Clones the specified source object.
     *
     * @param source the DTO to clone
     * @return a cloned copy of the object
     */
    IBaseDTO<? extends IKey> cloneDto(IBaseDTO<? extends IKey> source);
}

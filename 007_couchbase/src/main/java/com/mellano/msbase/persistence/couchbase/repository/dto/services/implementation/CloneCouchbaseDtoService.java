/*
 * Implements cloning by returning the given DTO itself, so the caller and the "clone" are one
 * instance and changes to either show in both.
 */
package com.mellano.msbase.persistence.couchbase.repository.dto.services.implementation;

import com.mellano.msbase.persistence.couchbase.repository.dto.services.interfaces.ICloneCouchbaseDtoService;
import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IKey;

public class CloneCouchbaseDtoService implements ICloneCouchbaseDtoService {

    @Override
    public IBaseDTO<? extends IKey> cloneDto(IBaseDTO<? extends IKey> originalDto) {
        return originalDto;
    }
}

/*
 * Gives a DTO a new versioned key. The base class creates an instance of the DTO's declared key
 * type with entity type and sequence, this class sets the version, and the key then replaces the
 * DTO's key. The generator overload only adds drawing the id from the DTO class's generator before
 * the same steps.
 */
package com.mellano.msbase.repository.key.services.implementation;

import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IVersionedKey;
import com.mellano.msbase.repository.key.services.interfaces.ISetVersionedKeyService;
import com.mellano.msbase.repository.utils.IdGeneratorHolder;

public class SetVersionedKeyService extends SetKeyServiceBase <IVersionedKey>implements ISetVersionedKeyService {

    @Override
    public void setKey(IBaseDTO<? extends IVersionedKey> baseDTO, String internalEntityType, String internalVersion, IdGeneratorHolder idGeneratorHolder) {
        String internalId = generateId((IBaseDTO<IVersionedKey>) baseDTO, idGeneratorHolder);
        setKey(baseDTO, internalEntityType, internalVersion, internalId);
    }

    @Override
    public void setKey(IBaseDTO<? extends IVersionedKey> baseDTO, String internalEntityType, String internalVersion, String internalId) {
        IVersionedKey versionedKey = getKey(baseDTO, internalEntityType, internalId);
        versionedKey.setVersion(internalVersion);
        ((IBaseDTO) baseDTO).setKey(versionedKey);
    }

    
}

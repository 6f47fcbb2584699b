/*
 * Gives a DTO a new complex versioned key. An instance of the DTO's declared key type gets its
 * entity type and sequence from the base class, then the version and root key given here, and only
 * then replaces the DTO's key. The generator overload differs only in drawing the id from the DTO
 * class's generator first.
 */
package com.mellano.msbase.repository.key.services.implementation;

import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IComplexVersionedKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.mellano.msbase.repository.key.services.interfaces.ISetComplexVersionedKeyService;
import com.mellano.msbase.repository.utils.IdGeneratorHolder;

public class SetComplexVersionedKeyService extends SetKeyServiceBase<IComplexVersionedKey> implements ISetComplexVersionedKeyService {

        @Override
        public void setKey(IBaseDTO<? extends IComplexVersionedKey> baseDTO, String internalEntityType, String internalVersion, IKey internalRootKey, IdGeneratorHolder idGeneratorHolder) {
            String internalId = generateId((IBaseDTO<IComplexVersionedKey>) baseDTO, idGeneratorHolder);
            setKey(baseDTO, internalEntityType, internalVersion, internalRootKey, internalId);
        }

        @Override
        public void setKey(IBaseDTO<? extends IComplexVersionedKey> baseDTO, String internalEntityType, String internalVersion, IKey internalRootKey, String internalId) {
            // Any version or root the DTO's previous key held is dropped; only the arguments
            // passed here are used, as given.
            IComplexVersionedKey complexVersionedKey = getKey(baseDTO, internalEntityType, internalId);
            complexVersionedKey.setVersion(internalVersion);
            complexVersionedKey.setRootKey(internalRootKey);
            ((IBaseDTO) baseDTO).setKey(complexVersionedKey);
        }
}

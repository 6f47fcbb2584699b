/*
 * Gives a DTO a new complex key. The base class creates an instance of the DTO's declared key type
 * with the entity type and sequence set, this class attaches the given root key, and the result
 * replaces the DTO's key.
 */
package com.mellano.msbase.repository.key.services.implementation;

import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.mellano.msbase.repository.key.services.interfaces.ISetComplexKeyService;
import com.mellano.msbase.repository.utils.IdGeneratorHolder;

public class SetComplexKeyService extends SetKeyServiceBase <IComplexKey> implements ISetComplexKeyService {

    @Override
    public void setKey(IBaseDTO<? extends IComplexKey> baseDTO, String internalEntityType, IKey internalRootKey, IdGeneratorHolder idGeneratorHolder) {
        // The id comes from the generator for the DTO's class, and the same steps as the id
        // overload follow.
        String internalId = generateId((IBaseDTO<IComplexKey>) baseDTO, idGeneratorHolder);
        setKey(baseDTO, internalEntityType, internalRootKey, internalId);
    }

    @Override
    public void setKey(IBaseDTO<? extends IComplexKey> baseDTO, String internalEntityType, IKey internalRootKey, String internalId) {
        IComplexKey complexKey = getKey(baseDTO, internalEntityType, internalId);
        complexKey.setRootKey(internalRootKey);
        ((IBaseDTO) baseDTO).setKey(complexKey);
    }


}

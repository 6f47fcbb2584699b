/*
 * Declares how a DTO receives a key for an entity, either through an id generator holder or from a
 * given id, and optionally under a root key. The two default overloads forward with a null root.
 */
package com.mellano.msbase.repository.key.services.interfaces;

import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.mellano.msbase.repository.utils.IdGeneratorHolder;

public interface ISetComplexKeyService {

    default void setKey(IBaseDTO<? extends IKey> dto, String entity, IdGeneratorHolder idGeneratorHolder) {
        // The raw IBaseDTO cast lets a DTO typed with a plain IKey reach the complex-key overload,
        // so implementations receive a null root from here.
        setKey((IBaseDTO) dto, entity, null, idGeneratorHolder);
    }

    default void setKey(IBaseDTO<? extends IKey> dto, String entity, String id) {
            setKey((IBaseDTO) dto, entity, null, id);
    }

    void setKey(IBaseDTO<? extends IComplexKey> dto, String entity, IKey root, IdGeneratorHolder idGeneratorHolder);

    void setKey(IBaseDTO<? extends IComplexKey> dto, String entity, IKey root, String id);

}

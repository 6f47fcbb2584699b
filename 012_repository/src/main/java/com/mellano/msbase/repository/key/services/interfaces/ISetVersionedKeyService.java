/*
 * Declares key assignment for DTOs with versioned keys. The two default overloads supply
 * INITIAL_VERSION as the version and forward to the abstract methods, which take either a
 * generator holder or a fixed id.
 */
package com.mellano.msbase.repository.key.services.interfaces;

import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.mellano.msbase.repository.key.interfaces.IVersionedKey;
import com.mellano.msbase.repository.utils.IdGeneratorHolder;

public interface ISetVersionedKeyService {

    /**
     * Interface fields are implicitly public static final, and String.valueOf turns this value
     * into "1" for the defaults below.
     */
    long INITIAL_VERSION = 1L;

    default void setKey(IBaseDTO<? extends IKey> dto, String entity, IdGeneratorHolder idGeneratorHolder) {
        setKey((IBaseDTO) dto, entity, String.valueOf(INITIAL_VERSION), idGeneratorHolder);
    }

    void setKey(IBaseDTO<? extends IVersionedKey> dto, String entity, String version, IdGeneratorHolder idGeneratorHolder);

    default void setKey(IBaseDTO<? extends IKey> dto, String entity, String id) {
        setKey((IBaseDTO) dto, entity, String.valueOf(INITIAL_VERSION), id);
    }

    void setKey(IBaseDTO<? extends IVersionedKey> dto, String entity, String version, String id);
}

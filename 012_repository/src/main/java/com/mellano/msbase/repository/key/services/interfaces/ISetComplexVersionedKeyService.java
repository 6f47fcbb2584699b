/*
 * Declares key assignment for DTOs whose keys may carry both a version and a root key. The six
 * default overloads fill in whatever the caller omits and forward to the two abstract methods: one
 * takes an id generator holder and the other a fixed id. A missing version becomes
 * String.valueOf(1L), which is "1", and a missing root becomes null.
 */
package com.mellano.msbase.repository.key.services.interfaces;

import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.mellano.msbase.repository.key.interfaces.IComplexVersionedKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.mellano.msbase.repository.key.interfaces.IVersionedKey;
import com.mellano.msbase.repository.utils.IdGeneratorHolder;

public interface ISetComplexVersionedKeyService {

    default void setKey(IBaseDTO<? extends IKey> dto, String entity, IdGeneratorHolder idGeneratorHolder) {
        // The raw cast gets past the wildcard bound, so a plain-key DTO reaches the complex
        // versioned overload with version "1" and no root.
        setKey((IBaseDTO) dto, entity, String.valueOf(1L), null, idGeneratorHolder);
    }

    default void setKey(IBaseDTO<? extends IComplexKey> dto, String entity, IKey root, IdGeneratorHolder idGeneratorHolder) {
        setKey((IBaseDTO) dto, entity, String.valueOf(1L), root, idGeneratorHolder);
    }

    /**
     * An explicit version is passed through unchanged and only the root is defaulted to null.
     */
    default void setKey(IBaseDTO<? extends IVersionedKey> dto, String entity, String version, IdGeneratorHolder idGeneratorHolder) {
        setKey((IBaseDTO) dto, entity, version, null, idGeneratorHolder);
    }

    default void setKey(IBaseDTO<? extends IKey> dto, String entity, String id) {
        setKey((IBaseDTO) dto, entity, String.valueOf(1L), null, id);
    }

    default void setKey(IBaseDTO<? extends IComplexKey> dto, String entity, IKey root, String id) {
        setKey((IBaseDTO) dto, entity, String.valueOf(1L), root, id);
    }

    default void setKey(IBaseDTO<? extends IVersionedKey> dto, String entity, String version, String id) {
        setKey((IBaseDTO) dto, entity, version, null, id);
    }

    /**
     * Every generator-based default ends here, so an implementation sees a null root whenever the
     * caller supplied none.
     */
    void setKey(IBaseDTO<? extends IComplexVersionedKey> dto, String entity, String version, IKey root, IdGeneratorHolder idGeneratorHolder);

    /**
     * This is the fixed-id counterpart of the abstract method above, and the id-based defaults
     * forward to it the same way.
     */
    void setKey(IBaseDTO<? extends IComplexVersionedKey> dto, String entity, String version, IKey root, String id);
}

/*
 * Declares three ways to set a DTO's key for an entity: through an id generator holder, with a
 * given id, or from the entity name alone.
 */
package com.mellano.msbase.repository.key.services.interfaces;

import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.mellano.msbase.repository.utils.IdGeneratorHolder;

public interface ISetKeyService {


    void setKey(IBaseDTO<? extends IKey> dto, String entity, IdGeneratorHolder idGeneratorHolder);

    void setKey(IBaseDTO<? extends IKey> dto, String entity, String id);

    void setKey(IBaseDTO<? extends IKey> dto, String entity);
}

/*
 * Gives a DTO a fresh key of its declared key type, with the id generated for the DTO's class,
 * passed in with an entity type, or parsed from one string.
 */
package com.mellano.msbase.repository.key.services.implementation;

import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.implementation.SimpleKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.mellano.msbase.repository.key.services.interfaces.ISetKeyService;
import com.mellano.msbase.repository.utils.IdGeneratorHolder;

public class SetSimpleKeyService extends SetKeyServiceBase<IKey> implements ISetKeyService {

    @Override
    public void setKey(IBaseDTO<? extends IKey> baseDTO, String internalEntityType, IdGeneratorHolder idGeneratorHolder) {
        String internalId = generateId((IBaseDTO<IKey>) baseDTO, idGeneratorHolder);
        setKey(baseDTO, internalEntityType, internalId);
    }

    @Override
    public void setKey(IBaseDTO<? extends IKey> baseDTO, String internalEntityType, String internalId) {
        IKey key = getKey(baseDTO, internalEntityType, internalId);
        ((IBaseDTO) baseDTO).setKey(key);
    }
    
    @Override
    public void setKey(IBaseDTO<? extends IKey> baseDTO, String internalId) {
        String entityType = null;
        String sequence = null;
        //An id of the form entityType_sequence carries its own entity type
        if( internalId != null && internalId.contains("_") ){
            // Split at the first "_" only: "ORDER_12_3" gives entity type "ORDER" and sequence
            // "12_3", and "ORDER_" gives an empty sequence.
            String[] keyArr = internalId.split("_", 2);
            entityType = keyArr[0];
            sequence = keyArr[1];
        }else{
            // With no underscore, or a null id, the whole id becomes the sequence and the entity
            // type carries over from the current key. For example, current type ORDER with id "15"
            // gives ORDER and 15; with no current key the entity type is null.
            sequence = internalId;
            if(null != baseDTO.getKey()){
                entityType = baseDTO.getKey().getEntityType();            
            }
        }
        
        // Only the entity type and sequence reach the new key, so a root or version on the old key
        // is not copied. The cast throws ClassCastException if the factory's instance is not a
        // SimpleKey.
        SimpleKey key = (SimpleKey) getKey(baseDTO, entityType, sequence);
        ((IBaseDTO) baseDTO).setKey(key);
    }

}

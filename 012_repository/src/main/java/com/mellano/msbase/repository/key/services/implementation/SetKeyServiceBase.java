/*
 * Shared steps of the set-key services: generateId asks the holder's generator for an id for the
 * DTO's runtime class, and getKey builds a key through the injected factory and sets its sequence
 * and entity type. The factory field is filled by injection, so these methods need a
 * Spring-managed instance.
 */
package com.mellano.msbase.repository.key.services.implementation;

import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.IKeyFactory;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.mellano.msbase.repository.utils.IdGeneratorHolder;

import javax.inject.Inject;

import org.springframework.core.GenericTypeResolver;

public abstract class SetKeyServiceBase <T extends IKey> {

    @Inject
    IKeyFactory keyFactory;
    
    protected String generateId(IBaseDTO<T> baseDTO, IdGeneratorHolder idGeneratorHolder) {
        Class<? extends IBaseDTO<T>> baseDTOClass = (Class<? extends IBaseDTO<T>> ) baseDTO.getClass(); 
        return idGeneratorHolder.getIdGenerator().generateID(baseDTOClass);
    }

    protected T getKey(IBaseDTO <? extends IKey> baseDTO, String internalEntityType, String internalId) {
        T key = getKeyInstance(baseDTO);
        key.setSequence(internalId);
        key.setEntityType(internalEntityType);
        return key;
    }

    //Key type is taken from the DTO's generic IBaseDTO parameter
    protected T getKeyInstance(IBaseDTO <? extends IKey> baseDTO) {
        Class<? extends IBaseDTO<T>> baseDTOClass = (Class<? extends IBaseDTO<T>> ) baseDTO.getClass(); 
        
        // For a DTO class that implements IBaseDTO<IVersionedKey>, this resolves IVersionedKey,
        // and the factory returns a VersionedKey. If the class does not bind the parameter, the
        // result is null.
        Class<T> keyClass = (Class<T>) GenericTypeResolver.resolveTypeArgument(baseDTOClass, IBaseDTO.class);
        
        return keyFactory.getKey(keyClass);
    }

}

/*
 * Combines optimistic-locking accessors, the entity marker, the generic DTO contract and Java
 * serialization into one DTO type.
 */
package com.mellano.msbase.repository.dto;

import com.mellano.msb.repository.interfaces.dataconsistency.IAbstractDTO;

import java.io.Serializable;

public interface IBaseDTO<T> extends IOptimisticLocking, IBaseEntity, IAbstractDTO<T>, Serializable {

}

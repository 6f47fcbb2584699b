/*
 * Declares an empty marker interface with no methods, which IBaseDTO extends to tag DTOs as
 * entities.
 */
package com.mellano.msbase.repository.dto;

public interface IBaseEntity {}

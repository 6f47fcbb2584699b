package com.mellano.msbase.repository.key.interfaces;

/**
 * DTO keys that are both complex (part of a composition graph) and contain a version.
 *
 */
public interface IComplexVersionedKey extends IComplexKey, IVersionedKey {
}

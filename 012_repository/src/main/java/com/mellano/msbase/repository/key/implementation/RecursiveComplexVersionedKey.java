/*
 * The versioned counterpart of RecursiveComplexKey: a root read by Jackson is built as another
 * RecursiveComplexVersionedKey, and so is that root's root, at any depth. A level whose JSON has
 * no version keeps a null version.
 */
package com.mellano.msbase.repository.key.implementation;

import com.mellano.msbase.repository.key.interfaces.IComplexVersionedKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

public class RecursiveComplexVersionedKey extends ComplexVersionedKey implements
		IComplexVersionedKey{
	private static final long serialVersionUID = 1L;

	public RecursiveComplexVersionedKey() {
        super();
    }

    public RecursiveComplexVersionedKey(boolean onlySequence) {
        super(onlySequence);
    }
    
    @Override
	@JsonDeserialize(as=RecursiveComplexVersionedKey.class)
    public IKey getRootKey() {
    	return rootKey;
    }
    
	
	/**
	 * Compares exact class, entity type, sequence, root key and version.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		RecursiveComplexVersionedKey other = (RecursiveComplexVersionedKey) obj;
		if (rootKey == null) {
			if (other != null && other.rootKey != null) {
				return false;
			}
		} else if (other != null && !rootKey.equals(other.rootKey)) {
			return false;
		}
		if (version == null) {
			if (other != null && other.version != null) {
				return false;
			}
		} else if (other != null && !version.equals(other.version)) {
			return false;
		}
		return true;
	}

	/**
	 * Extends the parent's hash, which covers root and version, with the root's hash once more;
	 * both parts depend only on fields that equals compares, so equal keys hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((rootKey == null) ? 0 : rootKey.hashCode());
		return result;
	}

	
	
}

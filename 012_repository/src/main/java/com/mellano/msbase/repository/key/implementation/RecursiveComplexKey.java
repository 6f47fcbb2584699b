/*
 * A complex key whose root, when read by Jackson, is built as another RecursiveComplexKey instead
 * of a SimpleKey. That root's getter carries the same hint, so a chain of roots of any depth comes
 * back with every level recursive. Equality keeps ComplexKey's exact-class rule.
 */
package com.mellano.msbase.repository.key.implementation;

import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

public class RecursiveComplexKey extends ComplexKey implements
		IComplexKey {
	private static final long serialVersionUID = 1L;
	
	public RecursiveComplexKey() {
        super();
    }

    public RecursiveComplexKey(boolean onlySequence) {
        super(onlySequence);
    }
    
    @Override
	@JsonDeserialize(as=RecursiveComplexKey.class)
    public IKey getRootKey() {
    	return rootKey;
    }

	/**
	 * Compares exact class, entity type, sequence and root key.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		RecursiveComplexKey other = (RecursiveComplexKey) obj;
		if (rootKey == null) {
			if (other != null && other.rootKey != null) {
				return false;
			}
		} else if (other != null && !rootKey.equals(other.rootKey)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// The root's hash is folded in on top of ComplexKey's hash, which already contains it;
		// equal keys still hash alike.
		result = prime * result + ((rootKey == null) ? 0 : rootKey.hashCode());
		return result;
	}

	
}

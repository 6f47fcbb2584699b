/*
 * A key made of the inherited key fields plus an optional root key, where a null root marks the
 * key as the top of its chain. toString writes the root's string first, joined by an underscore,
 * and equals and hashCode cover the root on top of the parent's fields.
 */
package com.mellano.msbase.repository.key.implementation;

import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

public class ComplexKey extends SimpleKey implements IComplexKey {
	private static final long serialVersionUID = 1L;
	
	protected IKey rootKey;
	
	public ComplexKey() {
        super();
    }

    public ComplexKey(boolean onlySequence) {
        super(onlySequence);
    }
    
	/**
	 * A rootKey read by Jackson is built as a SimpleKey, whatever class the root had when it was
	 * written.
	 */
	@JsonDeserialize(as=SimpleKey.class)
	public IKey getRootKey() {
		return rootKey;
	}

	@Override
	public void setRootKey(IKey rootKey) {
		this.rootKey = rootKey;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((rootKey == null) ? 0 : rootKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// A subclass such as RecursiveComplexKey never equals a ComplexKey, even when all fields
		// match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ComplexKey other = (ComplexKey) obj;
		if (rootKey == null) {
			if (other.rootKey != null) {
				return false;
			}
		} else if (!rootKey.equals(other.rootKey)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		String padding = (rootKey == null) ? "" : (rootKey.toString() + "_");
		return padding + super.toString();
	}

	@JsonIgnore
	public boolean isActingRoot() {
		return ( rootKey == null );
	}

}

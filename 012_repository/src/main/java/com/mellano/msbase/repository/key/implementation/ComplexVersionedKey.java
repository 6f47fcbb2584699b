/*
 * A key with the inherited key fields, an optional root key and a version string. It is built on
 * SimpleKey directly rather than on ComplexKey, so it carries its own copy of the root handling.
 * The version takes part in equals, hashCode and toString, while toStringUnversioned gives the
 * same text without it.
 */
package com.mellano.msbase.repository.key.implementation;

import com.mellano.msbase.repository.key.interfaces.IComplexVersionedKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class ComplexVersionedKey extends SimpleKey implements IComplexVersionedKey {
	private static final long serialVersionUID = 1L;
	
	protected String version;
	protected IKey rootKey;
	
	public ComplexVersionedKey() {
    }

    public ComplexVersionedKey(boolean onlySequence) {
        super(onlySequence);
    }
    
	/**
	 * Unlike ComplexKey's getter, this one carries no Jackson hint for the root's class.
	 */
	public IKey getRootKey() {
		return rootKey;
	}

	@Override
	public void setRootKey(IKey rootKey) {
		this.rootKey = rootKey;
	}
	
	public String getVersion() {
		return version;
	}

	@Override
	public void setVersion(String version) {
		this.version = version;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((rootKey == null) ? 0 : rootKey.hashCode());
		// Root first, then version, each counting as 0 when null.
		result = prime * result + ((version == null) ? 0 : version.hashCode());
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
		ComplexVersionedKey other = (ComplexVersionedKey) obj;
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


	@Override
	public String toString() {
		// A null version is printed as the word null, so an unversioned part "X" gives "X_null".
		return toStringUnversioned() + "_" + version;
	}

	
	public String toStringUnversioned() {
		String padding = (rootKey == null) ? "" : (rootKey.toString() + "_");
		return padding + super.toString();
		
	}

	@JsonIgnore
	public boolean isActingRoot() {
		return ( rootKey == null );
	}
}

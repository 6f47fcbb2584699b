/*
 * Maps a requested key type to a new instance of a concrete key class. It tests the type against
 * candidates in a fixed order and returns the first match, building each instance with the shared
 * numeric-id flag read from configuration. The set-key services call it with the key type declared
 * on a DTO.
 */
package com.mellano.msbase.repository.key;

import com.mellano.msbase.repository.key.implementation.ComplexKey;
import com.mellano.msbase.repository.key.implementation.ComplexVersionedKey;
import com.mellano.msbase.repository.key.implementation.RecursiveComplexKey;
import com.mellano.msbase.repository.key.implementation.RecursiveComplexVersionedKey;
import com.mellano.msbase.repository.key.implementation.SimpleKey;
import com.mellano.msbase.repository.key.implementation.VersionedKey;
import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.mellano.msbase.repository.key.interfaces.IComplexVersionedKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.mellano.msbase.repository.key.interfaces.IVersionedKey;

import org.springframework.beans.factory.annotation.Value;

public class KeyFactory implements IKeyFactory {
	
	/**
	 * Read from msb.couchbasekey.generateNumericId, false when that property is absent, and handed
	 * to the constructor of every key made here.
	 */
	@Value("${msb.couchbasekey.generateNumericId:false}")
	private boolean generateNumericId;
	@Override
	@SuppressWarnings("unchecked")
	public <T extends IKey> T getKey(Class<T> keyInterface) {
		// The checks run from most to least specific, since a type can pass several.
		// RecursiveComplexVersionedKey.class also implements IComplexVersionedKey, so checking
		// that interface first would hand back a plain ComplexVersionedKey. Asking for
		// IComplexVersionedKey.class itself fails this test and falls through to that plain class.
		if (RecursiveComplexVersionedKey.class.isAssignableFrom(keyInterface)) {
			return (T) getRecursiveComplexVersionedKey();
		}
		
		if (RecursiveComplexKey.class.isAssignableFrom(keyInterface)) {
			return (T) getRecursiveComplexKey();
		}

		if (IComplexVersionedKey.class.isAssignableFrom(keyInterface)) {
			return (T) getComplexVersionedKey();
		}

		if (IVersionedKey.class.isAssignableFrom(keyInterface)) {
			return (T) getVersionedKey();
		}

		if (IComplexKey.class.isAssignableFrom(keyInterface)) {
			return (T) getComplexKey();
		}

		if (IKey.class.isAssignableFrom(keyInterface)) {
			return (T) getSimpleKey();
		}

		throw new UnsupportedOperationException("The requested " +
				"IKey extension" + keyInterface.getSimpleName() +
				" is not supported by core KeyFactory");
	}


	private IKey getSimpleKey(){
		return new SimpleKey(generateNumericId);
	}

	private IComplexKey getComplexKey(){
		return new ComplexKey(generateNumericId);
	}
	
	private IComplexKey getRecursiveComplexKey(){
		return new RecursiveComplexKey(generateNumericId);
	}

	private IVersionedKey getVersionedKey(){
		return new VersionedKey(generateNumericId);
	}

	private IComplexVersionedKey getComplexVersionedKey(){
		return new ComplexVersionedKey(generateNumericId);
	}
	
	private IComplexVersionedKey getRecursiveComplexVersionedKey(){
		return new RecursiveComplexVersionedKey(generateNumericId);
	}
}

/*
 * Creates a fresh key instance for a requested key type.
 */
package com.mellano.msbase.repository.key;

import com.mellano.msbase.repository.key.interfaces.IKey;

public interface IKeyFactory {
	<T extends IKey> T getKey(Class<T> keyInterface);
}

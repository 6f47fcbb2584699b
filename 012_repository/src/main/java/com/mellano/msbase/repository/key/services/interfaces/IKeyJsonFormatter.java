/*
 * Declares conversion of keys to JSON text and back, where either direction may throw IOException.
 */
package com.mellano.msbase.repository.key.services.interfaces;

import com.mellano.msbase.repository.key.interfaces.IKey;

import java.io.IOException;

public interface IKeyJsonFormatter {

    <T extends IKey> String toJson(T key) throws IOException;

    <T extends IKey> T fromJson(String jsonKey) throws IOException;
}

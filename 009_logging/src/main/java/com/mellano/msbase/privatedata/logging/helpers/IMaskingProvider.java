package com.mellano.msbase.privatedata.logging.helpers;

/**
 * Masker provider use this interface to create new maskers
 *
 */
public interface IMaskingProvider {
	/**
	 * Mask an object according to it's key
	 *
	 * @param key to use in look up for the masker
	 * @param val value to mask
	 * @return the masked value
	 */
	String mask(final String key, final Object val);

}

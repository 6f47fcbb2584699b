/*
 * Returns the value's toString unchanged, or null for null input.
 */
package com.mellano.msbase.privatedata.logging.maskers;

public class NoMasker extends BaseMasker {

	@Override
	public String mask(Object value) {

		if (null != value)
			return value.toString();

		return null;
	}

}

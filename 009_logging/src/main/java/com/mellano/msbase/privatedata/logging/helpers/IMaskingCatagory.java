package com.mellano.msbase.privatedata.logging.helpers;

/**
 * Interface which provides SDL Mask provider
 */
public interface IMaskingCatagory {

	/**
	 * Gets SDL masker
	 */
	IMaskingProvider get();
}

// Stand-in: the protected-data search library's hash filter, which no registry serves.
package com.mellano.msnext.protecteddata.api;

/**
 * Stand-in for the protected-data library's hash filter (the library is not served by any
 * registry): the blind-index field to search on and the hash of one searched value.
 */
public class HashFilter {

	private final String bindexName;
	private final String hashValue;

	public HashFilter(String bindexName, String hashValue) {
		this.bindexName = bindexName;
		this.hashValue = hashValue;
	}

	public String getBindexName() {
		return bindexName;
	}

	/**
	 * Null when the filter was asked for without a value.
	 */
	public String getHashValue() {
		return hashValue;
	}

}

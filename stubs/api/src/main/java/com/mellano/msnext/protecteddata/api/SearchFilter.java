// Stand-in: the protected-data search library's search filter, which no registry serves.
package com.mellano.msnext.protecteddata.api;

/**
 * Stand-in for the protected-data library's search filter (the library is not served by any
 * registry): names one field of a domain that is stored encrypted and searched through its blind
 * index.
 */
public class SearchFilter {

	private final String name;

	public SearchFilter(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}

// Stand-in: the customization library's provider registry configuration, which no registry serves.
package com.mellano.msnextlcust;

/**
 * STAND-IN for the customization library's provider registry configuration, which no registry serves.
 * <p>
 * Bound from {@code com.mellano.fndmisc.digital.customization.*}: {@code location} is a Spring resource
 * pattern naming the customization scripts (JavaScript files).
 */
public class ProviderRegistryConfig {

	/** Where the customization scripts are */
	private String location = "classpath*:customization/*.js";

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}

/*
 * Exposes one eagerly created instance that masks objects through an injected Masker and carries
 * an enable flag read from a property.
 */
package com.mellano.msbase.privatedata.logging.helpers;

import com.mellano.msnext.protecteddata.api.Masker;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@Deprecated(since="5.2.2", forRemoval=true)
public class ProtectedDataMasker {
	private static final ProtectedDataMasker provider = new ProtectedDataMasker();

	private ProtectedDataMasker() {
	}

	public static ProtectedDataMasker getInstance() {
		return provider;
	}

	@Autowired
	private Masker masker;

	/**
	 * Defaults to false when the property is absent, and the setter can change it at runtime.
	 */
	@Value(value = "${com.mellano.msnext.protected-data.enabled:false}")
	private boolean protectedDataEnabled;

	public String mask(Object object) {
		// Null input gives null without calling the masker.
		return object != null ? masker.mask(object) : null;
	}

    public boolean isProtectedDataEnabled() {
        return protectedDataEnabled;
    }

    public void setProtectedDataEnabled(boolean protectedDataEnabled) {
        this.protectedDataEnabled = protectedDataEnabled;
    }
}

// Stand-in for the protected-data library's bean holder (not served by any registry).
package com.mellano.msnext.protecteddata.api;

/**
 * Static access to the {@link Masker} bean for code that is not managed by Spring. Filled by
 * {@link MaskerConfiguration} when the masker bean is created.
 */
public final class MaskerBeanHolder {

    private static final MaskerBeanHolder INSTANCE = new MaskerBeanHolder();

    private volatile Masker masker;

    private MaskerBeanHolder() {
    }

    public static MaskerBeanHolder getInstance() {
        return INSTANCE;
    }

    public boolean isProtectedDataEnabled() {
        return masker != null;
    }

    public Masker getMasker() {
        return masker;
    }

    void fill(Masker masker) {
        this.masker = masker;
    }
}

// Stand-in for the protected-data library's annotation (not served by any registry).
package com.mellano.msnext.protecteddata.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model as holding protected data of a domain; {@link Masker} masks the fields the
 * domain lists.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ProtectedData {

    String domain();

    String version();
}

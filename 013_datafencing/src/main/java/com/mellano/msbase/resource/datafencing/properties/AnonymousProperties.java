package com.mellano.msbase.resource.datafencing.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from datafencing.token.id.prefix; the prefix is stripped from the start of anonymous ids
 * and applied as a regular expression.
 */
@ConfigurationProperties(prefix = "datafencing.token.id.prefix")
public class AnonymousProperties {

    /** anonymousId token prefix */
    private String anonymousIdTokenPrefix;

    /**
     * Get the anonymous id token prefix
     *
     * @return anonymousIdTokenPrefix
     */
    public String getAnonymousIdTokenPrefix() {
        return anonymousIdTokenPrefix;
    }

    /**
     * Set the anonymous id token prefix
     * @param anonymousIdTokenPrefix
     */
    public void setAnonymousIdTokenPrefix(String anonymousIdTokenPrefix) {
        this.anonymousIdTokenPrefix = anonymousIdTokenPrefix;
    }

}

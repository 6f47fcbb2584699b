package com.mellano.msbase.resource.datafencing.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from datafencing.common, for example on-behalf-claim and internal-role-name under relaxed
 * binding. Both stay null when unset; nothing here supplies a default.
 */
@ConfigurationProperties(prefix = "datafencing.common")
public class CommonProperties {

    /** onBehalf claim */
    private String onBehalfClaim;

    /** Internal role name */
    private String internalRoleName;

    /**
     * Get the onBehalf claim.
     *
     * @return onBehalf claim
     */
    public String getOnBehalfClaim() {
        return onBehalfClaim;
    }

    /**
     * Set the onBehalf claim.
     * @param onBehalfClaim to set
     */
    public void setOnBehalfClaim(String onBehalfClaim) {
        this.onBehalfClaim = onBehalfClaim;
    }

    /**
     * Get the name of internal role
     *
     * @return name of internal role
     */
    public String getInternalRoleName() {
        return internalRoleName;
    }

    /**
     * Set the name of internal role
     * @param internalRoleName name of internal role
     */
    public void setInternalRoleName(String internalRoleName) {
        this.internalRoleName = internalRoleName;
    }
}

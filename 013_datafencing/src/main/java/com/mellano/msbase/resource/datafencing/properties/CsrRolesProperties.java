package com.mellano.msbase.resource.datafencing.properties;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from datafencing.csr, for example csr-roles; a user holding any of these roles is a CSR.
 * Null when not configured, and then the sales channel decides.
 */
@ConfigurationProperties(prefix = "datafencing.csr")
public class CsrRolesProperties {

    /** CSR role names */
    private List<String> csrRoles;

    public List<String> getCsrRoles() {
        return csrRoles;
    }

    public void setCsrRoles(List<String> csrRoles) {
        this.csrRoles = csrRoles;
    }

}

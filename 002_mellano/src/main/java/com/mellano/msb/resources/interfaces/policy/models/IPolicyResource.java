package com.mellano.msb.resources.interfaces.policy.models;

/**
 * A resource used by a policy decision; written to the audit of a denial.
 */
public interface IPolicyResource {
}

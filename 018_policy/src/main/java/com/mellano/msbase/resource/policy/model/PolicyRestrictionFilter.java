/*
 * Mutable name/value pair describing one policy restriction filter, created through the Lombok
 * builder.
 */
package com.mellano.msbase.resource.policy.model;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyRestrictionFilter;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class PolicyRestrictionFilter implements IPolicyRestrictionFilter {

    private String filterName;
    private String filterValue;
}

/*
 * Mutable policy resource variable pairing a path with a list of string values, created through
 * the Lombok builder.
 */
package com.mellano.msbase.resource.policy.model;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyResourceVariable;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class PolicyResourceVariable implements IPolicyResourceVariable {

    private String path;
    private List<String> value = new ArrayList<>();
}

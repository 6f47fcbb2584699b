/*
 * Mutable policy resource model with a context type, a type and its variables, created through the
 * Lombok builder.
 */
package com.mellano.msbase.resource.policy.model;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyResource;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyResourceVariable;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.Singular;

@Getter
@Setter
@Builder
public class PolicyResource implements IPolicyResource {

    private String contextType;
    private String type;
    @Singular
    private List<IPolicyResourceVariable> variables = new ArrayList<>();
}

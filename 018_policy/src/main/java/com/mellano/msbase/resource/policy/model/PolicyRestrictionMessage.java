/*
 * Mutable policy restriction message holding an id and its text, created through the Lombok
 * builder.
 */
package com.mellano.msbase.resource.policy.model;

import com.mellano.msb.resources.interfaces.policy.models.IPolicyRestrictionMessage;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@Builder
public class PolicyRestrictionMessage implements IPolicyRestrictionMessage  {

    private String id;

    private String messageText;
}

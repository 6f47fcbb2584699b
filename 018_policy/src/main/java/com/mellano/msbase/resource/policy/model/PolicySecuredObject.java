/*
 * Secured object model with an optional id, a required type and an untyped value.
 */
package com.mellano.msbase.resource.policy.model;

import com.mellano.msb.resources.interfaces.policy.models.IPolicySecuredObject;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

@Setter
@Getter
@Builder
public class PolicySecuredObject implements IPolicySecuredObject {

    String id;
    /**
     * Lombok makes the setter and build() throw NullPointerException when type is null.
     */
    @NonNull
    String type;
    Object value;
}

package com.mellano.msbase.resource.patch.interfaces;

import com.mellano.msbase.resource.patch.model.PatchElement;

import java.util.List;

/**
 * this interface is part of the "Patch Resource" component.<br/>
 * calculates the differences between two objects as a list of patch elements.
 *
 */

public interface IPatchCalculator {

    /**
     * Both arguments are typed Object, so any type check is left to implementations.
     */
    List<PatchElement> calculatePatch(Object patchResource, Object patchResourceSubSet);

}

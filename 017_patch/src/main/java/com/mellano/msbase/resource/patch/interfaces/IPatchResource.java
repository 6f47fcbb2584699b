package com.mellano.msbase.resource.patch.interfaces;

import com.mellano.msbase.resource.patch.model.PatchElement;

import java.util.List;

/**
 * this interface is part of the "Patch Resource" component.<br/>
 * this interface represents the component part that applies patch elements to a resource.
 *
 */
public interface IPatchResource {

    /**
     * patchData takes ready patch elements; the mapAndPatch methods take unmapped input, a subset
     * object or a raw list.
     */
    void patchData(Object patchResource, List<PatchElement> jsonPatch);

    void mapAndPatchSubset(Object patchResource, Object patchResourceSubSet);

    void mapAndPatchPatchElement(Object patchResource, List<? extends Object> patchElement);

}

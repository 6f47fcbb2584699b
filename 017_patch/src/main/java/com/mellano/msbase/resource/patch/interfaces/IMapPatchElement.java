/*
 * Declares the mapping contract that turns a subset object or a raw list into PatchElement lists,
 * and converts an attribute map into a value of a given class.
 */
package com.mellano.msbase.resource.patch.interfaces;

import com.mellano.msbase.resource.patch.model.PatchElement;

import java.util.List;
import java.util.Map;

public interface IMapPatchElement {

    List<PatchElement> mapSubsetToPatchElement(Object patchResourceSubSet);

    List<PatchElement> mapPatchElement(List<? extends Object> patchResourcePatch);

    Object mapAttributeValueToConcrete(Class<?> valueType, Map<String, Object> valueAsMap);


}

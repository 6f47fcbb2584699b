package com.mellano.msbase.resource.datafencing.validation;

import java.util.List;

/**
 * Represents the IDataFencing extension validators
 */
public interface ICustomValidators {

    /**
     * Get the list of extension validators
     * @return list of extension validators
     */
    List<IValidation> getValidators();
}

package com.mellano.msbase.resource.datafencing.validation;

import java.util.List;

/**
 * Represents the IDataFencing used as a wrapper for all validations
 */
public interface IDataFencing {

    /**
     * Get the list of validators
     * @return list of validators
     */
    List<IValidation> getValidators();

}

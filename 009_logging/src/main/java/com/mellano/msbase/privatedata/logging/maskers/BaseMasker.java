package com.mellano.msbase.privatedata.logging.maskers;

import com.mellano.msbase.privatedata.logging.maskers.exceptions.MaskingException;

/**
 * All masking logic inherits form this class that does not disturb the logic of this
 * library when adding new rule.
 * 
 *
 */
public abstract class BaseMasker {

    /**
     * MASK method must return string or string formatter name, or return null.
     * Additional data must be sent as parameters;
     * 
     * @param value
     * @return String
     * @throws MaskingException
     */
    public abstract String mask(Object value) throws MaskingException;
}

package com.mellano.msbase.privatedata.logging.maskers;

import com.mellano.msbase.privatedata.logging.maskers.exceptions.MaskingException;

/**
 * Masks a value by replacing it with the hash code of its string form.
 * 
 *
 */
public class HashValueMasker extends BaseMasker {

    @Override
    public String mask(Object value) throws MaskingException {
        // String hashCode is fixed by the language, so equal text gives equal output.
        return (String.valueOf(String.valueOf(value).hashCode()));
    }

}

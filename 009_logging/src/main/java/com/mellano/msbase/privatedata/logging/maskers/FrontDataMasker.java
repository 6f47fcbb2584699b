/*
 * Masks every character of a value's string form before a zero-based end position and keeps the
 * rest.
 */
package com.mellano.msbase.privatedata.logging.maskers;

import com.mellano.msbase.privatedata.logging.maskers.exceptions.MaskingException;

import org.apache.commons.lang.StringUtils;

public class FrontDataMasker extends BaseMasker {

    private int endPosition = 0;
    private char maskWithCharacter = '#';

    public void setEndPosition(int endPosition) {
        this.endPosition = endPosition;
    }

    public void setMaskWithCharacter(char maskWithCharacter) {
        this.maskWithCharacter = maskWithCharacter;
    }

    @Override
    public String mask(Object value) throws MaskingException {
        String maskedVal = null;
        String stringVal = String.valueOf(value);

        // Null input becomes the text "null", which is not blank, so it gets masked.
        if (StringUtils.isBlank(stringVal)) {
            return "";
        }

        // An end of zero (the default) or one past the length masks the whole value.
        if (endPosition > stringVal.length() || endPosition <= 0) {
            return stringVal.replaceAll("(.)",
                    String.valueOf(maskWithCharacter));
        }

        // Example: '123456' with end 2 gives '##3456'.
        String toBeMaskedPart = stringVal.substring(0, endPosition);

        maskedVal = toBeMaskedPart.replaceAll("(.)",
                String.valueOf(maskWithCharacter))
                + stringVal.substring(endPosition, stringVal.length());

        return maskedVal;
    }

}

/*
 * Masks the tail of a value's string form from a one-based start position and keeps every
 * character before it.
 */
package com.mellano.msbase.privatedata.logging.maskers;

import com.mellano.msbase.privatedata.logging.maskers.exceptions.MaskingException;

import org.apache.commons.lang.StringUtils;

public class BackDataMasker extends BaseMasker {

    private int startPosition = 0;
    private char maskWithCharacter = '#';

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public void setMaskWithCharacter(char maskWithCharacter) {
        this.maskWithCharacter = maskWithCharacter;
    }

    @Override
    public String mask(Object value) throws MaskingException {
        String maskedVal = null;
        String stringVal = String.valueOf(value);

        // A null value becomes the text "null", which is not blank, so it gets masked.
        if (StringUtils.isBlank(stringVal)){
            return "";
        }

        // A start out of range, including the default 0, masks every character.
        if (startPosition > stringVal.length() || startPosition <= 0){
            return stringVal.replaceAll("(.)", String.valueOf(maskWithCharacter));
        }

        // Example: '123456' with start 3 keeps '12' and gives '12####'.
        String toBeMaskedPart = stringVal.substring(startPosition - 1, stringVal.length());

        maskedVal = stringVal.substring(0, startPosition - 1) + toBeMaskedPart.replaceAll("(.)", String.valueOf(maskWithCharacter));

        return maskedVal;
    }


}

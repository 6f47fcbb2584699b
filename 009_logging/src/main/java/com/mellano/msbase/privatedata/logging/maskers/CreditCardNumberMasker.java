/*
 * Replaces digits inside a zero-based, end-exclusive window of a value's string form. Non-digit
 * characters and everything outside the window are kept.
 */
package com.mellano.msbase.privatedata.logging.maskers;

import com.mellano.msbase.privatedata.logging.maskers.exceptions.MaskingException;

import org.apache.commons.lang.StringUtils;

public class CreditCardNumberMasker extends BaseMasker {

    private int startPosition = 0;
    private int endPosition = 10;
    private char maskWithCharacter = '#';

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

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

        if (StringUtils.isBlank(stringVal)) {
            return "";
        }
        // This case should never happen...
        if (startPosition > endPosition) {
            // The swap writes back to the fields, so the reordered positions stay in place for
            // later calls on this instance.
            int temp = startPosition;
            startPosition = endPosition;
            endPosition = temp;
        }
        // This case should also never happen...
        if (endPosition > stringVal.length()) {
            // When the window runs past the end of the value, every digit in the value is masked.
            return stringVal.replaceAll("[0-9]",
                    String.valueOf(maskWithCharacter));
        }

        // Example with the defaults 0 and 10: '4111-1111-1111-1111' gives '####-####-1111-1111'.
        String toBeMaskedPart = stringVal.substring(startPosition, endPosition);

        maskedVal = toBeMaskedPart.replaceAll("[0-9]",
                String.valueOf(maskWithCharacter))
                + stringVal.substring(endPosition, stringVal.length());
        // Puts back the unmasked prefix that comes before a non-zero start.
        if (startPosition != 0) {
            maskedVal = stringVal.substring(0, startPosition) + maskedVal;
        }
        return maskedVal;
    }

}

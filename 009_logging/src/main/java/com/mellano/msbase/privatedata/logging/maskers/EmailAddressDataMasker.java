/*
 * Masks either the username or the domain part of an email address. Letters and digits are
 * replaced with a fill character, and punctuation is left in place.
 */
package com.mellano.msbase.privatedata.logging.maskers;

import com.mellano.msbase.privatedata.logging.maskers.exceptions.MaskingException;

public class EmailAddressDataMasker extends BaseMasker {

    public static final String MASK_DOMAIN_MODE = "MaskDomain";
    public static final String MASKING_USERNAME_MODE = "MaskUsername";

    public EmailAddressDataMasker() {
        // Username masking is the default mode.
        this.maskingMode = MASKING_USERNAME_MODE;
    }

    private String maskingMode = null;
    private char maskWithCharacter = '#';

    public void setMaskingMode(String maskingMode) {
        this.maskingMode = maskingMode;
    }

    public void setMaskWithCharacter(char maskWithCharacter) {
        this.maskWithCharacter = maskWithCharacter;
    }

    @Override
    public String mask(Object value) throws MaskingException {

        if (null == value) {
            return "";
        }
        String maskedVal = null;
        String stringVal = String.valueOf(value);

        // Text without '@' has all its letters and digits masked in either known mode.
        if (stringVal.indexOf('@') < 0
                && (MASK_DOMAIN_MODE.equals(maskingMode) || MASKING_USERNAME_MODE.equals(maskingMode))) {
            maskedVal = stringVal.replaceAll("[a-zA-Z0-9]",
                    String.valueOf(maskWithCharacter));
        } else if (MASK_DOMAIN_MODE.equals(maskingMode)) {
            // Splitting at most once keeps any later '@' inside the domain part.
            String[] emailParts = stringVal.split("@", 2);
            maskedVal = emailParts[0]
                    + "@"
                    + emailParts[1].replaceAll("[a-zA-Z0-9]",
                            String.valueOf(maskWithCharacter));
        } else if (MASKING_USERNAME_MODE.equals(maskingMode)) {
            String[] emailParts = stringVal.split("@", 2);
            maskedVal = emailParts[0].replaceAll("[a-zA-Z0-9]",
                    String.valueOf(maskWithCharacter))
                    + "@"
                    + emailParts[1];
        }

        // Any other mode leaves maskedVal null, so null is returned.
        return maskedVal;
    }

}

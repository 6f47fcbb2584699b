/*
 * Masks an identifier's string form and keeps a short prefix. Values with a separator have their
 * remaining letters and digits replaced. Plain alphanumeric values are rebuilt as their first
 * three characters plus fixed star groups.
 */
package com.mellano.msbase.privatedata.logging.maskers;

import com.mellano.msbase.privatedata.logging.maskers.exceptions.MaskingException;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class NationalIDDataMasker extends BaseMasker {

    public static final String REPEATABLE_MASKING_MODE = "RepeatableMaskingMode";
    public static final String RANDOM_AREA_NUMBER_MODE = "RandomAreaNumberMode";

    public NationalIDDataMasker() {
        this.maskingMode = REPEATABLE_MASKING_MODE;
    }

    private String maskingMode = null;
    private char maskWithCharacter = '*';

    public void setMaskingMode(String maskingMode) {
        this.maskingMode = maskingMode;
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
        // Any character other than a letter or digit selects the separator branch; values shorter
        // than the kept prefix are returned as they are.
        boolean isSeperatorApplied = Pattern.compile("[^A-Za-z0-9]")
                .matcher(stringVal).find();

        if (isSeperatorApplied) {
            // The mode is compared ignoring case, and any other mode, null included, takes the
            // four-character branch. Example: 'AB-1234' gives 'AB-****' here and 'AB-1***' in the
            // other branch.
            if (REPEATABLE_MASKING_MODE.equalsIgnoreCase(maskingMode)) {

                maskedVal = StringUtils.substring(stringVal, 0, 3)
                        + StringUtils.substring(stringVal, 3)
                                .replaceAll("[a-zA-Z0-9]",
                                        String.valueOf(maskWithCharacter));

            } else {
                maskedVal = StringUtils.substring(stringVal, 0, 4)
                        + StringUtils.substring(stringVal, 4)
                                .replaceAll("[a-zA-Z0-9]",
                                        String.valueOf(maskWithCharacter));
            }

        } else {
            // Neither the mode nor the fill character is used here. One '-***' group is added for
            // each three characters, so '123456789' gives '123-***-***-***' and '12' gives '12'.
            maskedVal = StringUtils.substring(stringVal, 0, 3);
            for (int i = 0; i < stringVal.length() / 3; i++) {
                maskedVal += "-***";
            }
        }
        return maskedVal;
    }

}

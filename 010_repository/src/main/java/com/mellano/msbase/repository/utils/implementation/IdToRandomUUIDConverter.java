package com.mellano.msbase.repository.utils.implementation;

import com.mellano.msbase.repository.utils.IIdToRandomUUIDConverter;
import com.mellano.msbase.repository.utils.ISecureRandomHolder;

import java.security.SecureRandom;

/**
 * An {@link IIdToRandomUUIDConverter} implementation which converts {@code long} id to a version 4 {@link String UUID} while
 * preserving the original id throughout the transformation process.
 */

public class IdToRandomUUIDConverter implements IIdToRandomUUIDConverter {

    /**
     * Clears bits 12-15 of the high half, where VERSION_FLAG writes version 4.
     */
    private static final long VERSION_MASK = ~0b1111000000000000L;
    private static final long VERSION_FLAG =  0b0100000000000000L;

    /**
     * Clearing the top two bits and setting the top one gives the UUID variant bits 10.
     */
    private static final long VARIANT_MASK = 0x3FFFFFFFFFFFFFFFL;
    private static final long VARIANT_FLAG = 0x8000000000000000L;

    /**
     * MSB_MASK and LSB_MASK are bitwise complements, so each id bit goes to exactly one half.
     */
    private static final long MSB_MASK     = 0xEAAAAAAAAAAAAAAAL;
    private static final long LSB_MASK     = 0x1555555555555555L;

    /**
     * Converts a long id to a {@link String UUID}
     * @param value - the long id to be converted.
     * @return the converted {@link String UUID}
     */
    @Override
    public String randomize(final long value) {
        ISecureRandomHolder secureRandomHolder = new SecureRandomHolder();
        SecureRandom secureRandom = secureRandomHolder.getSecureRandom();
        long rnd;
        do {
            rnd = secureRandom.nextLong();
            //random value could not be zero and could not be value.
        } while ((rnd == 0) || (rnd == value));
        // The version nibble of the id is carried in the least significant half, so no id bit is overwritten.
        long msb = (((value & MSB_MASK & VERSION_MASK) | (rnd   & (LSB_MASK | ~VERSION_MASK))) & VERSION_MASK) | VERSION_FLAG;
        // The id's top bits sit in MSB_MASK and land in msb, so the variant flag only overwrites
        // random bits.
        long lsb = ((( rnd & MSB_MASK & VERSION_MASK) | (value & (LSB_MASK | ~VERSION_MASK)))  & VARIANT_MASK) | VARIANT_FLAG;
        return toString(msb, lsb);
    }

    private String toString(final long msb, final long lsb) {
        return (
                digits(msb >> 32, 8) + "-" +
                digits(msb >> 16, 4) + "-" +
                digits(msb, 4) + "-" +
                digits(lsb >> 48, 4) + "-" +
                digits(lsb, 12));
    }

    private String digits(final long val, final int digits) {
        // The shift is digits * 4. It is only valid up to 15 digits, since a shift of 64 wraps to
        // 1.
        final long hi = 1L << digits * 4;
        // The leading 1 keeps zero padding and is then dropped. For example, 0xA with 4 digits
        // gives "1000a", which becomes "000a".
        return Long.toHexString(hi | (val & (hi - 1))).substring(1);
    }
}

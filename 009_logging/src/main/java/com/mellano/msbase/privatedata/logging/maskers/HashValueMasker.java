package com.mellano.msbase.privatedata.logging.maskers;

import com.mellano.msbase.privatedata.logging.maskers.exceptions.MaskingException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Masks a value by replacing it with a keyed hash (HMAC-SHA256, in hex) of its string form.
 * 
 *
 */
public class HashValueMasker extends BaseMasker {

    private static final byte[] KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(KEY);
    }

    @Override
    public String mask(Object value) throws MaskingException {
        // The key is drawn at random for each run, so equal text gives equal output within the run,
        // and a value from a small set cannot be found again by hashing each candidate.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(String.valueOf(value).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new MaskingException(e.getMessage());
        }
    }

}

/*
 * Checks each masking rule set up by privacyDataConfig.json by calling the single masker from
 * SDLMaskingFactory with a "category:name" key and a sample value. The config is loaded once
 * before all tests. MASKER is obtained when the class initializes, before that load runs, so the
 * rules must still take effect on a provider obtained earlier.
 */
package com.mellano.msbase.privatedata.logging;

import com.mellano.msbase.privatedata.logging.helpers.IMaskingProvider;
import com.mellano.msbase.privatedata.logging.helpers.PrivacyDataConfigLoader;
import com.mellano.msbase.privatedata.logging.helpers.SDLMaskingFactory;
import com.mellano.msbase.privatedata.logging.serializer.ObjectSerializer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The maskers as privacyDataConfig.json sets them up, read through SDLMaskingFactory keys.
 */
class MaskingRulesTest {

    private static final IMaskingProvider MASKER = SDLMaskingFactory.getInstance().get();

    @BeforeAll
    static void loadConfig() {
        // This runs once for the class, and every test uses the rules it loads.
        new PrivacyDataConfigLoader().init();
    }

    @Test
    void positionMaskers() {
        // "Annabel" keeps all but its first two characters, which become x. The card number keeps
        // the last four of its sixteen digits.
        assertThat(MASKER.mask("PII:name", "Annabel")).isEqualTo("xxnabel");
        assertThat(MASKER.mask("PII:phone", "5551234")).isEqualTo("555####");
        assertThat(MASKER.mask("PCI:cardNumber", "4111111111111111")).isEqualTo("************1111");
        // Ten characters keep the first four and the last two, with the four in between turned
        // into #.
        assertThat(MASKER.mask("PCI:iban", "1234567890")).isEqualTo("1234####90");
        assertThat(MASKER.mask("SPI:health", "flu")).as("inherits the parent's algorithm").isEqualTo("###");
    }

    @Test
    void modeMaskers() {
        assertThat(MASKER.mask("PII:email", "ann@example.com")).isEqualTo("***@example.com");
        // The same address under a different rule keeps the local part and masks the letters of
        // the domain, but not its dots.
        assertThat(MASKER.mask("PII:workEmail", "ann@example.com")).isEqualTo("ann@#######.###");
        assertThat(MASKER.mask("NPI:nationalId", "AB 123456")).isEqualTo("AB ******");
        // The result depends on the input. A letter prefix followed by a space keeps that prefix,
        // while nine digits give a dashed layout longer than the input.
        assertThat(MASKER.mask("NPI:nationalId", "123456789")).isEqualTo("123-***-***-***");
        assertThat(MASKER.mask("NPI:taxId", "AB 123456")).isEqualTo("AB 1#####");
    }

    @Test
    void noMaskingAndHash() {
        assertThat(MASKER.mask("PII:city", "Paris")).isEqualTo("Paris");
        // a keyed hash: the same within the run, not the plain string hash, and not shared by other text
        assertThat(MASKER.mask("PII:token", "abc")).isEqualTo(MASKER.mask("PII:token", "abc")).hasSize(64)
                .isNotEqualTo(String.valueOf("abc".hashCode())).isNotEqualTo(MASKER.mask("PII:token", "abd"));
    }

    @Test
    void lookupDropsLastSegment() {
        // Extra segments after the rule key still resolve to that rule, both for one extra segment
        // and for two.
        assertThat(MASKER.mask("PII:email:primaryEmail", "ann@example.com")).isEqualTo("***@example.com");
        assertThat(MASKER.mask("PCI:cardNumber:a:b", "4111111111111111")).isEqualTo("************1111");
    }

    @Test
    void serializerMasksEachAnnotationKindAndKeepsClearFields() {
        // The serializer applies only the field annotations. phoneNumber has none, and the domain
        // property used in LoggingJobsTest is not set up here, so it stays in clear.
        assertThat(ObjectSerializer.writeValueAsString(new SampleCustomer())).contains(
                "\"email\":\"***@example.com\"", "\"cardNumber\":\"************1111\"", "\"nationalId\":\"AB ******\"",
                "\"health\":\"###\"", "\"city\":\"Paris\"", "\"phoneNumber\":\"5551234\"");
    }
}

/*
 * Runs the logging beans in a Spring Boot context with protected-data masking switched on and the
 * customers domain marking phoneNumber. It checks three outputs: what reaches the console through
 * the injected ILogger, what the generated toString writes, and what ProtectedDataMasker returns.
 * SampleCustomer is the shared subject, and OutputCaptureExtension hands each test the captured
 * console text.
 */
package com.mellano.msbase.privatedata.logging;

import com.mellano.msbase.privatedata.logging.codegen.ToStringFactory;
import com.mellano.msbase.privatedata.logging.helpers.ProtectedDataMasker;
import com.mellano.msbase.privatedata.logging.interfaces.ILogger;
import com.mellano.msnext.protecteddata.api.MaskerConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.stereotype.Component;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The domain property is what masks phoneNumber here. SampleCustomer declares domain "customers"
 * and phoneNumber has no annotation, yet the logged form expects it masked. MaskingRulesTest,
 * without this property, expects it in clear.
 */
@SpringBootTest(classes = {LoggerConfig.class, MaskerConfiguration.class, LoggingJobsTest.Host.class}, properties = {
        "com.mellano.msnext.protected-data.enabled=true",
        "com.mellano.msnext.protected-data.domains.customers=phoneNumber"})
@ExtendWith(OutputCaptureExtension.class)
class LoggingJobsTest {

    // Host is registered as a component so that the context fills its ILogger field.
    @Component
    static class Host {
        @Autowired
        ILogger log;
    }

    @Autowired
    Host host;

    @Autowired
    ProtectedDataMasker protectedDataMasker;

    @Test
    void maskingLoggerMasksPerConfigDefaultAndDomain(CapturedOutput output) {
        // The doesNotContain checks fail if any raw value shows up anywhere in the captured text.
        // The nickname is expected fully starred, five stars for five characters.
        host.log.info("created {}", new SampleCustomer());
        assertThat(output).contains("\"email\":\"***@example.com\"", "\"cardNumber\":\"************1111\"",
                "\"nickname\":\"*****\"", "\"phoneNumber\":\"*******\"", "\"city\":\"Paris\"")
                .doesNotContain("ann@example.com", "4111111111111111", "annie", "5551234");
    }

    @Test
    void primitiveArrayArgumentIsLogged(CapturedOutput output) {
        host.log.info("numbers {}", new int[] {1, 2, 3});
        assertThat(output).contains("numbers [1,2,3]");
    }

    @Test
    void generatedToStringMasksAnnotatedFields() {
        // The generated toString writes a space after each colon, unlike the logger and serializer
        // output, so the expected fragments differ in spacing.
        String text = ToStringFactory.INSTANCE.get(SampleCustomer.class).toString(new SampleCustomer());
        assertThat(text).startsWith("{").contains("\"email\": \"***@example.com\"", "\"cardNumber\": \"************1111\"",
                "\"nationalId\": \"AB ******\"", "\"health\": \"###\"", "\"city\": \"Paris\"");
    }

    public enum Status { SYNCED }

    public static class Tagged {
        private String name = "x";
        private int[] nums = {1, 2};
        private Status status = Status.SYNCED;

        public String getName() { return name; }
        public int[] getNums() { return nums; }
        public Status getStatus() { return status; }
    }

    @Test
    void generatedToStringPrintsPrimitiveArraysAndEnumValues() {
        // The exact expected text shows int arrays printed without spaces and the enum as its
        // quoted constant name, with fields in the order name, nums, status.
        assertThat(ToStringFactory.INSTANCE.get(Tagged.class).toString(new Tagged()))
                .isEqualTo("{\"name\": \"x\",\"nums\": [1,2],\"status\": \"SYNCED\"}");
    }

    @Test
    void protectedDataMaskerGoesThroughMasker() {
        assertThat(protectedDataMasker.mask(new SampleCustomer())).contains("\"phoneNumber\":\"*******\"", "\"city\":\"Paris\"");
        // A null argument is expected to give null back, not the text "null".
        assertThat(protectedDataMasker.mask(null)).isNull();
    }
}

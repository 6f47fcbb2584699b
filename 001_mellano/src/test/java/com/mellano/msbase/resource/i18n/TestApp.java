/*
 * Spring Boot application that hosts the integration tests. Component scanning is limited to the
 * listed packages, which bring in the error-management client, the i18n, handler, header and lock
 * components and the JWT security. A small controller gives the tests endpoints to call.
 */
package com.mellano.msbase.resource.i18n;

import com.mellano.msbase.resource.handler.traceid.ITraceIdProvider;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * A host for the tests: loads 001, 015, 016 and the JWT stand-in the way a microservice does, and
 * serves a probe resource.
 */
@SpringBootApplication(scanBasePackages = {"com.mellano.fnd.errormanagement", "com.mellano.msbase.resource.i18n",
        "com.mellano.msbase.resource.handler", "com.mellano.msbase.resource.header", "com.mellano.msbase.resource.lock",
        "com.mellano.msnext.securityjwt"})
public class TestApp {

    @RestController
    static class Probe {
        @Inject
        MessageSource messageSource;
        @Inject
        ITraceIdProvider traceIdProvider;

        /**
         * Resolves greet with the argument Ann in the request's locale and returns it with the
         * current trace id and the MDC sampled flag. String.valueOf turns a null into text because
         * Map.of rejects null values.
         */
        @GetMapping("/probe")
        ResponseEntity<Map<String, String>> probe() {
            return ResponseEntity.ok(Map.of(
                    "text", messageSource.getMessage("greet", new Object[] {"Ann"}, LocaleContextHolder.getLocale()),
                    "traceId", String.valueOf(traceIdProvider.getTraceId()),
                    "sampled", String.valueOf(MDC.get("sampled"))));
        }

        /**
         * Throws a ResponseStatusException so the tests can check how a 418 error response is
         * handled.
         */
        @GetMapping("/teapot")
        void teapot() {
            throw new ResponseStatusException(HttpStatus.I_AM_A_TEAPOT);
        }
    }
}

/*
 * Runs the error-management client against a local JDK HttpServer that answers every request with
 * a 503 JSON error, and checks how the client decodes error replies and how many attempts it
 * makes. The server is created and started in the DynamicPropertySource hook, before the Spring
 * context exists, so that its port can go into the client's URL property. A retry listener bean
 * adds each failed attempt to a static counter that the tests read. The tests run in a fixed order
 * because the second one stops the shared server, which the first one needs running.
 */
package com.mellano.msbase.resource.i18n;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mellano.fnd.errormanagement.ck.resources.ErrormanagementServiceExternalClientException;
import com.mellano.fnd.errormanagement.ck.resources.interfaces.ErrormanagementServiceApi;
import com.sun.net.httpserver.HttpServer;

import feign.RetryableException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.listener.RetryListenerSupport;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The client against a failing service (FAKE bearer mode): error replies are decoded, not retried;
 * an unreachable service is tried 4 times.
 */
@SpringBootTest(classes = {TestApp.class, ErrorManagementFailureTest.Attempts.class},
        properties = "com.mellano.msnext.securityjwt.jwt.validation.type=FAKE")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ErrorManagementFailureTest {

    // Static so that the static property-source hook can create it before the context starts, and
    // the second test can stop it.
    private static HttpServer server;
    // Collects the Authorization header of each request the server receives. It is a copy-on-write
    // list because the server's handler thread writes to it while the test thread reads it.
    private static final List<String> AUTHORIZATIONS = new CopyOnWriteArrayList<>();
    // Counts failed attempts as the retry listener reports them. The second test resets it because
    // the first test leaves it at 1.
    private static final AtomicInteger ATTEMPTS = new AtomicInteger();

    @Inject
    ErrormanagementServiceApi api;

    @Configuration
    static class Attempts {
        @Bean
        RetryListenerSupport attemptCounter() {
            return new RetryListenerSupport() {
                @Override
                public <T, E extends Throwable> void onError(RetryContext c, RetryCallback<T, E> cb, Throwable t) {
                    ATTEMPTS.incrementAndGet();
                }
            };
        }
    }

    @DynamicPropertySource
    static void failingService(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the URL property.
        server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", ex -> {
            // getFirst returns null when the header is absent, so a call without a token shows up
            // as a null entry.
            AUTHORIZATIONS.add(ex.getRequestHeaders().getFirst("Authorization"));
            byte[] body = "{\"message\":\"unavailable\",\"code\":\"EM-503\"}".getBytes(StandardCharsets.UTF_8);
            // The client's error decoder turns this status and body into the exception's status,
            // code and message text.
            ex.sendResponseHeaders(503, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // A supplier, so the port is read from the server after it has bound.
        registry.add("services.errormanagement-service.url", () -> "http://localhost:" + server.getAddress().getPort());
    }

    @Test
    @Order(1)
    void errorReplyIsDecodedAndNotRetried() {
        assertThatThrownBy(() -> api.getErrorMessagesSyncStatus("d1"))
                .isInstanceOfSatisfying(ErrormanagementServiceExternalClientException.class, e -> {
                    assertThat(e.getHttpStatusCode()).isEqualTo(503);
                    assertThat(e.getErrorCode()).isEqualTo("EM-503");
                    assertThat(e.getExternalMessageText()).isEqualTo("unavailable");
                });
        // A single attempt means the decoded 503 reply was not retried.
        assertThat(ATTEMPTS).hasValue(1);
        // With validation type FAKE, outgoing calls must carry exactly this bearer value.
        assertThat(AUTHORIZATIONS).containsExactly("Bearer YOUR_JWT_TOKEN");
    }

    @Test
    @Order(2)
    void unreachableServiceIsTriedFourTimes() {
        // A zero delay closes the listener at once, so the next call fails to connect.
        server.stop(0);
        ATTEMPTS.set(0);
        assertThatThrownBy(() -> api.getErrorMessages("x", List.of("en-US"))).isInstanceOf(RetryableException.class);
        // Four attempts match the default max-attempts of 4 that the rules test checks.
        assertThat(ATTEMPTS).hasValue(4);
    }
}

/*
 * Boots the test host on a random port against a local ErrorManagementServer and checks the i18n
 * jobs end to end: the startup sync of the local bundles, the scheduled refresh of the message
 * store, span scope, Accept-Language resolution, audit and span logging, and the header and ETag
 * round trips with the gateway. The server starts in the property-source hook, so its port is in
 * the client URL before the context starts, and it is stopped once after all tests. The refresh
 * test relies on the initial delay and TTL of 1 to see a remote change within its polling loop.
 */
package com.mellano.msbase.resource.i18n;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.mellano.fnd.errormanagement.ck.resources.ErrormanagementServiceExternalClientException;
import com.mellano.fnd.errormanagement.ck.resources.interfaces.ErrormanagementServiceApi;
import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessage;
import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessagePut;
import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessagesPut;
import com.mellano.msbase.resource.handler.traceid.ITraceIdProvider;
import com.mellano.msbase.resource.header.interfaces.IHeadersAccessor;
import com.mellano.msbase.resource.i18n.gateways.interfaces.IGetSyncStatusService;
import com.mellano.msbase.resource.lock.interfaces.IEtagRequestMapper;
import com.mellano.msbase.resource.lock.interfaces.IEtagResponseMapper;
import com.mellano.stubs.servers.ErrorManagementServer;

import brave.Span;
import brave.Tracer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The jobs of 001 and 015 against the error management stand-in, started by the test.
 */
@SpringBootTest(classes = TestApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.application.name=test-ms",
        "com.mellano.msbase.resource.i18n.enabled=true",
        "com.mellano.msbase.resource.i18n.locales-to-load=en-US,fr-FR",
        "com.mellano.msbase.resource.i18n.messages-store.initial-fetch-locales=en-US",
        "com.mellano.msbase.resource.i18n.messages-store.initial-delay=1",
        "com.mellano.msbase.resource.i18n.messages-store.ttl=1",
        "com.mellano.msbase.resource.i18n.microservice.name=test-ms",
        "com.mellano.msbase.resource.i18n.microservice.version=1.0",
        "com.mellano.msbase.resource.i18n.microservice.deployment-id=test-ms-1",
        "com.mellano.digital.ms.supported-locales=en-US,fr-FR",
        "com.mellano.digital.ms.sleuth.addParentField=true",
        "com.mellano.digital.ms.sleuthSpanInfo=true",
        "com.mellano.msnext.securityjwt.testing.test-service-jwt=test.service.jwt"})
@ExtendWith(OutputCaptureExtension.class)
class ErrorManagementJobsTest {

    // Static because the static property-source hook creates it and the static AfterAll method
    // stops it.
    private static ErrorManagementServer server;

    @Inject
    ErrormanagementServiceApi api;
    @Inject
    IGetSyncStatusService syncStatus;
    @Inject
    IMessages messages;
    @Inject
    IHeadersAccessor headersAccessor;
    @Inject
    IEtagRequestMapper etagRequestMapper;
    @Inject
    IEtagResponseMapper etagResponseMapper;
    @Inject
    TestRestTemplate rest;
    @Inject
    ITraceIdProvider traceIdProvider;

    @DynamicPropertySource
    static void standIn(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 binds the server to a free port, which getPort reads back below.
        server = new ErrorManagementServer(0);
        server.start();
        registry.add("services.errormanagement-service.url", () -> "http://localhost:" + server.getPort());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    // Builds a one-item PUT body for test-ms with override set to true, which changes a single
    // message on the server.
    private static ErrorMessagesPut change(String locale, String key, String value) {
        ErrorMessagesPut body = new ErrorMessagesPut();
        body.add(new ErrorMessagePut().microservice("test-ms").locale(locale).msgkey(key).msgvalue(value).override(true));
        return body;
    }

    @Test
    void startupSyncsTheLocalBundlesWithTheProvidersToken(CapturedOutput out) {
        // These values are on the server only if the startup job pushed the local bundles before
        // the test ran: greet in en-US, and exactly greet and bye in fr-FR.
        assertThat(api.getErrorMessages("test-ms", List.of("en-US")))
                .extracting(ErrorMessage::getMsgkey, ErrorMessage::getMsgvalue).contains(tuple("greet", "Hello {0}"));
        assertThat(api.getErrorMessages("test-ms", List.of("fr-FR"))).extracting(ErrorMessage::getMsgkey)
                .containsExactlyInAnyOrder("greet", "bye");
        // After a successful startup sync, the server must report this deployment as not needing a
        // sync.
        assertThat(syncStatus.isSyncRequired()).isFalse();
        // The test service JWT from the properties must appear as a bearer token in the logged
        // request headers.
        assertThat(out).contains("Authorization=[Bearer test.service.jwt]");
    }

    @Test
    void remoteChangeComesBackAfterTheScheduledRefresh() throws InterruptedException {
        // The change reaches the server only, so the local store shows it only after a later
        // refresh.
        api.updateErrorMessages(null, change("en-US", "bye", "See you {0}"));
        // Messages resolves in the LocaleContextHolder locale, so the test thread is set to en-US
        // before reading.
        LocaleContextHolder.setLocale(Locale.US);
        // Polls at most 50 times, 100 ms apart, which is about 5 seconds in all, until the refresh
        // brings the new value with {0} filled by Bob.
        for (int i = 0; i < 50 && !"See you Bob".equals(messages.getMessage("bye", "Bob")); i++) {
            Thread.sleep(100);
        }
        assertThat(messages.getMessage("bye", "Bob")).isEqualTo("See you Bob");
    }

    @Test
    void aSpanPutInScopeLeavesWithItsScope() {
        // newTrace creates a fresh span that is not yet current.
        Span span = traceIdProvider.newTrace();
        try (Tracer.SpanInScope scope = traceIdProvider.withSpanInScope(span)) {
            // While the scope is open, the provider reports this span's trace id.
            assertThat(traceIdProvider.getTraceId()).isEqualTo(span.context().traceIdString());
        }
        // Closing the scope in try-with-resources leaves no current span on this thread.
        assertThat(traceIdProvider.getCurrentSpan()).isNull();
    }

    @Test
    void acceptLanguageTraceIdAuditAndSleuthLogging(CapturedOutput out) {
        // Changes the French greet on the server before the probe reads it.
        api.updateErrorMessages(null, change("fr-FR", "greet", "Salut {0}"));
        HttpHeaders headers = new HttpHeaders();
        // This header sets the request locale to fr-FR, and the probe passes that locale to the
        // MessageSource.
        headers.set("Accept-Language", "fr-FR");
        ResponseEntity<Map> ok = rest.exchange("/probe", HttpMethod.GET, new HttpEntity<>(headers), Map.class);
        assertThat(ok.getBody()).containsEntry("text", "Salut Ann");
        // The probe turns the MDC value into text, so a missing entry would arrive as "null" and
        // fail this check.
        assertThat(ok.getBody().get("sampled")).isIn("true", "false");
        // The trace id in the response header must match the one the handler saw.
        assertThat(ok.getHeaders().getFirst("X-DOX-TraceId")).isEqualTo(ok.getBody().get("traceId"));
        // The log must hold span output and the audit line that SecurityAuditInterceptor writes
        // after the request completes.
        assertThat(out).contains("Span [").contains("Security audit: method=GET uri=/probe");

        // The teapot handler throws, so this checks that error responses also carry the trace id
        // header.
        ResponseEntity<String> error = rest.getForEntity("/teapot", String.class);
        assertThat(error.getStatusCodeValue()).isEqualTo(418);
        assertThat(error.getHeaders().getFirst("X-DOX-TraceId")).isNotBlank();
    }

    @Test
    void headersToAndFromTheGateway() {
        // Keeps the response headers of the next outgoing call, so that getAndClear below can
        // return them.
        headersAccessor.setRetainResponseHeaders(true);
        api.getErrorMessages("test-ms", List.of("en-US"));
        // A case-insensitive map, so the ETag lookup works whatever case the header name came back
        // in.
        Map<String, String> back = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        back.putAll(headersAccessor.getAndClear());
        // The server's ETag has the same revision= form as the value set below.
        assertThat(back.get("ETag")).startsWith("revision=");
        // The ETag response mapper must hold the same value, taken from the same response.
        assertThat(etagResponseMapper.getETag()).isEqualTo(back.get("ETag"));

        // A revision that does not match the server's makes the update's If-Match precondition
        // fail with 412.
        etagRequestMapper.setFromIfMatch("revision=999999");
        assertThatThrownBy(() -> api.updateErrorMessages(null, change("en-US", "x", "y")))
                .isInstanceOfSatisfying(ErrormanagementServiceExternalClientException.class, e -> {
                    assertThat(e.getHttpStatusCode()).isEqualTo(412);
                    assertThat(e.getErrorCode()).isEqualTo("PRECONDITION_FAILED");
                    // The server's message names the revision that was sent.
                    assertThat(e.getExternalMessageText()).contains("revision=999999");
                });
        // The second route sets If-Match directly on the accessor's outgoing headers, and the
        // server rejects it too. The map is wrapped in a HashMap because Map.of is immutable.
        headersAccessor.set(new HashMap<>(Map.of("If-Match", "revision=999999")));
        assertThatThrownBy(() -> api.updateErrorMessages(null, change("en-US", "x", "y")))
                .isInstanceOf(ErrormanagementServiceExternalClientException.class);
    }
}

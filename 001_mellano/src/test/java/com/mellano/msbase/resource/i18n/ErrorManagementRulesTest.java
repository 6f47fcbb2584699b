/*
 * Checks the rules that the error-management client and the i18n startup rest on, without starting
 * a full application. It covers the per-operation retry settings bound from properties, the error
 * decoder on a non-JSON body, the fallback from the remote message source to the local bundle, the
 * skipped sync when a deployment is already synced, and which missing locales get reported.
 * Collaborators are Mockito mocks or small real objects, and the locale report is read from output
 * captured by OutputCaptureExtension.
 */
package com.mellano.msbase.resource.i18n;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mellano.fnd.errormanagement.ck.resources.ErrormanagementServiceClientErrorDecoder;
import com.mellano.fnd.errormanagement.ck.resources.ErrormanagementServiceExternalClientException;
import com.mellano.fnd.errormanagement.ck.resources.config.ErrormanagementServiceApiConfiguration;
import com.mellano.fnd.errormanagement.ck.resources.interfaces.ErrormanagementServiceApi;
import com.mellano.fnd.errormanagement.ck.resources.models.SyncStatus;
import com.mellano.msbase.resource.i18n.config.properties.MicroserviceConfig;
import com.mellano.msbase.resource.i18n.gateways.implementation.GetSyncStatusService;
import com.mellano.msbase.resource.i18n.gateways.interfaces.ISyncMessagesService;
import com.mellano.msbase.resource.i18n.message.IMessage;
import com.mellano.msbase.resource.i18n.message.LocalizedMessage;
import com.mellano.msbase.resource.i18n.messageloader.IMessageLoader;
import com.mellano.msbase.resource.i18n.messagesource.RemoteMessageSource;
import com.mellano.msbase.resource.i18n.messagestore.IMessageStore;
import com.mellano.msbase.resource.i18n.startup.RemoteMessagesStartupManager;
import com.mellano.msbase.resource.i18n.validation.LocaleValidator;

import feign.Request;
import feign.Response;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.support.StaticMessageSource;

/**
 * The rules the error-management and i18n jobs rest on.
 */
@ExtendWith(OutputCaptureExtension.class)
class ErrorManagementRulesTest {

    /**
     * Enables binding of the client's configuration properties only, so the context runner creates
     * nothing else.
     */
    @EnableConfigurationProperties(ErrormanagementServiceApiConfiguration.class)
    static class RetryProperties {
    }

    @Test
    void retryIncludeAndExcludeExceptions() {
        // Each property overrides one operation, and all other operations keep the defaults.
        new ApplicationContextRunner().withUserConfiguration(RetryProperties.class).withPropertyValues(
                "services.errormanagement-service.retry.getErrorMessages.exclude-exceptions=java.net.ConnectException",
                "services.errormanagement-service.retry.syncErrorMessages.include-exceptions=java.lang.IllegalStateException",
                "services.errormanagement-service.retry.getErrorMessagesSyncStatus.enabled=false")
                .run(ctx -> {
                    ErrormanagementServiceApiConfiguration cfg = ctx.getBean(ErrormanagementServiceApiConfiguration.class);
                    // viewErrorMessages has no override, so it shows the defaults.
                    ErrormanagementServiceApiConfiguration.RetryOperation byDefault = cfg.getRetryConfig("viewErrorMessages");
                    assertThat(byDefault.getMaxAttempts()).isEqualTo(4);
                    // A SocketTimeoutException wrapped in a RuntimeException is retried, while an
                    // IllegalStateException, itself a RuntimeException, is not, so the cause of
                    // the exception is what gets matched.
                    assertThat(byDefault.shouldRetry(new RuntimeException(new SocketTimeoutException()))).isTrue();
                    assertThat(byDefault.shouldRetry(new IllegalStateException())).isFalse();
                    // Excluding ConnectException removes only that class: its superclass
                    // SocketException is still retried.
                    assertThat(cfg.getRetryConfig("getErrorMessages").shouldRetry(new ConnectException())).isFalse();
                    assertThat(cfg.getRetryConfig("getErrorMessages").shouldRetry(new SocketException())).isTrue();
                    // include-exceptions replaces the default list, so the included
                    // IllegalStateException is retried and ConnectException no longer is.
                    assertThat(cfg.getRetryConfig("syncErrorMessages").shouldRetry(new IllegalStateException())).isTrue();
                    assertThat(cfg.getRetryConfig("syncErrorMessages").shouldRetry(new ConnectException())).isFalse();
                    // Disabling retry leaves a single attempt.
                    assertThat(cfg.getRetryConfig("getErrorMessagesSyncStatus").getMaxAttempts()).isEqualTo(1);
                });
    }

    @Test
    void errorDecoderOnANonJsonBodyKeepsOnlyTheStatus() {
        // A 502 with an HTML body, which the decoder cannot read as JSON.
        Response response = Response.builder().status(502).reason("Bad Gateway").headers(Map.of())
                .request(Request.create(Request.HttpMethod.GET, "http://x", Map.of(), null, StandardCharsets.UTF_8, null))
                .body("<html>proxy error</html>", StandardCharsets.UTF_8).build();
        // The test expects decode to throw the exception rather than return it.
        assertThatThrownBy(() -> new ErrormanagementServiceClientErrorDecoder(new ObjectMapper()).decode("k", response))
                .isInstanceOfSatisfying(ErrormanagementServiceExternalClientException.class, x -> {
            assertThat(x.getHttpStatusCode()).isEqualTo(502);
            // With a body that is not JSON, the code and the message text stay null and only the
            // status is kept.
            assertThat(x.getErrorCode()).isNull();
            assertThat(x.getExternalMessageText()).isNull();
        });
    }

    @Test
    void remoteMissFallsBackToTheBundle() {
        IMessageStore store = mock(IMessageStore.class);
        // Only the remote key is stubbed; for any other key the mock store returns null.
        when(store.getMessage("remote", Locale.FRANCE)).thenReturn("distant {0}");
        StaticMessageSource bundle = new StaticMessageSource();
        bundle.addMessage("local", Locale.FRANCE, "local {0}");
        RemoteMessageSource source = new RemoteMessageSource(store, bundle);
        // The store's pattern is formatted with the argument: "distant {0}" with "a" gives
        // "distant a".
        assertThat(source.getMessage("remote", new Object[] {"a"}, Locale.FRANCE)).isEqualTo("distant a");
        // local is a miss in the store, so the bundle answers with "local b".
        assertThat(source.getMessage("local", new Object[] {"b"}, Locale.FRANCE)).isEqualTo("local b");
    }

    @Test
    void syncIsSkippedWhenTheStatusIsSynced() {
        ErrormanagementServiceApi api = mock(ErrormanagementServiceApi.class);
        MicroserviceConfig microservice = new MicroserviceConfig();
        // GetSyncStatusService asks for the status of this deployment id, so the stubs below use
        // d1.
        microservice.setDeploymentId("d1");
        GetSyncStatusService status = new GetSyncStatusService(microservice, api);
        IMessageLoader loader = mock(IMessageLoader.class);
        IMessage message = new LocalizedMessage(Locale.US);
        when(loader.load()).thenReturn(List.of(message));
        ISyncMessagesService sync = mock(ISyncMessagesService.class);
        IMessageStore store = mock(IMessageStore.class);
        RemoteMessagesStartupManager manager = new RemoteMessagesStartupManager(status, loader, sync, store);

        when(api.getErrorMessagesSyncStatus("d1")).thenReturn(new SyncStatus().status(SyncStatus.StatusEnum.SYNCED));
        // With SYNCED, startUp skips the sync but still refreshes the store.
        manager.startUp(null);
        verify(sync, never()).syncMessages(any());
        verify(store).refresh();

        // Re-stubbing the same call makes the next startUp see SYNC_REQUIRED.
        when(api.getErrorMessagesSyncStatus("d1")).thenReturn(new SyncStatus().status(SyncStatus.StatusEnum.SYNC_REQUIRED));
        manager.startUp(null);
        // The sync receives exactly the messages the loader returned.
        verify(sync).syncMessages(List.of(message));
    }

    @Test
    void localeValidationReportsLocalesMissingEverywhere(CapturedOutput out) {
        LocaleValidator validator = new LocaleValidator();
        // Marks de_DE as having no local bundle.
        validator.addLocaleWithMissingBundle(Locale.GERMANY);
        // de_DE is in the second set here, so it is not missing everywhere and nothing is
        // reported.
        validator.validateMissingMessages(Set.of(Locale.GERMANY, Locale.US), Set.of(Locale.GERMANY));
        validator.validateMissingMessages(Set.of(Locale.US), Set.of(Locale.US));
        assertThat(out).doesNotContain("Messages with locale de_DE");
        // Now the second set lacks de_DE, so de_DE is missing everywhere and gets reported.
        validator.validateMissingMessages(Set.of(Locale.GERMANY, Locale.US), Set.of(Locale.US));
        assertThat(out).contains("Messages with locale de_DE are not defined");
    }
}

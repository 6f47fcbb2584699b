/*
 * Checks that headers stored through IHeadersAccessor are copied into the next Feign
 * RequestTemplate and only into that one. Transfer-Encoding and content-length are removed only
 * when headersAccessor.filterTransferEncoding is true. Each run uses a fresh context that also
 * holds the optimistic lock mapping configuration.
 */
package com.mellano.msbase.resource.header;

import static org.assertj.core.api.Assertions.assertThat;

import com.mellano.msbase.resource.header.config.MsbResourceHeaderConfig;
import com.mellano.msbase.resource.header.interfaces.IHeadersAccessor;
import com.mellano.msbase.resource.header.interfaces.IRequestHeadersInterceptor;
import com.mellano.msbase.resource.lock.config.MsbResourceOptimisticLocksMappingConfig;

import feign.RequestTemplate;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class RequestHeadersInterceptorTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(MsbResourceHeaderConfig.class, MsbResourceOptimisticLocksMappingConfig.class);

    /**
     * Stores three headers, with content-length in lower case, then applies the interceptor to a
     * new template and returns it.
     */
    private static RequestTemplate forward(IHeadersAccessor accessor, IRequestHeadersInterceptor interceptor) {
        accessor.set(new HashMap<>(Map.of("Transfer-Encoding", "chunked", "content-length", "12", "X-Test", "v1")));
        RequestTemplate template = new RequestTemplate();
        interceptor.apply(template);
        return template;
    }

    @Test
    void headersAreForwardedOnceAndTransferEncodingIsFilteredOnRequest() {
        runner.run(ctx -> {
            IHeadersAccessor accessor = ctx.getBean(IHeadersAccessor.class);
            IRequestHeadersInterceptor interceptor = ctx.getBean(IRequestHeadersInterceptor.class);
            // Without the property, all three headers are forwarded unchanged.
            assertThat(forward(accessor, interceptor).headers()).containsOnlyKeys("Transfer-Encoding", "content-length", "X-Test");
            RequestTemplate next = new RequestTemplate();
            // The stored headers were used up by the first apply, so a second template gets none.
            interceptor.apply(next);
            assertThat(next.headers()).isEmpty();
        });
        // With the filter on, Transfer-Encoding and the lower-case content-length are both
        // dropped, and only X-Test stays.
        runner.withPropertyValues("headersAccessor.filterTransferEncoding=true").run(ctx -> assertThat(
                forward(ctx.getBean(IHeadersAccessor.class), ctx.getBean(IRequestHeadersInterceptor.class)).headers())
                .containsOnlyKeys("X-Test"));
    }
}

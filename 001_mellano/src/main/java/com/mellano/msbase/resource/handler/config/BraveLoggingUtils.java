/*
 * Lists fully qualified caller class names whose presence on the call stack lets
 * BraveLoggingConfig log spans.
 */
package com.mellano.msbase.resource.handler.config;

public class BraveLoggingUtils {

    private BraveLoggingUtils() {

    }

    protected static final String[] ALLOWED_CALLER_CLASSES = new String[] {
            "org.springframework.cloud.sleuth.instrument.web.client.feign.TracingFeignClient" };

}

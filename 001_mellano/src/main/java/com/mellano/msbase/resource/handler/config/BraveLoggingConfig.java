/*
 * Registers, only when com.mellano.digital.ms.sleuthSpanInfo is set to something other than false
 * (absent means off), a Brave scope decorator that logs a span at INFO as Brave decorates each new
 * scope. At startup init resolves the names in BraveLoggingUtils into Class objects; the decorator
 * then asks SecurityManagerImpl whether any of them is on the current call stack, and logs only
 * non-root spans reached that way.
 */
package com.mellano.msbase.resource.handler.config;

import brave.propagation.CurrentTraceContext;
import brave.propagation.TraceContext;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * This class is responsible for adding Brave request logging.<br>
 * In order to enable the logging via Brave the property
 * <code> <b>com.mellano.digital.ms.sleuthSpanInfo </b> </code> must be set to
 * true<br>
 * <br>
 *
 */
@Configuration
@ConditionalOnProperty(value = "com.mellano.digital.ms.sleuthSpanInfo", matchIfMissing = false)
public class BraveLoggingConfig {

    Logger logger = LoggerFactory.getLogger(BraveLoggingConfig.class);

    private List<Class<?>> allowedCallerClasses;

    @Bean
    public SecurityManagerImpl getSecurityManagerImpl() {
        return new SecurityManagerImpl();
    }

    @PostConstruct
    public void init() {
        populateAllowedCallerClasses();

    }

    /**
     * A name whose class cannot be loaded is skipped after a debug log, so the list can end up
     * empty, and then isCallerClass returns false and no span is logged.
     */
    private void populateAllowedCallerClasses() {
        allowedCallerClasses = new ArrayList<Class<?>>();
        for (String className : BraveLoggingUtils.ALLOWED_CALLER_CLASSES) {
            try {
                allowedCallerClasses.add(Class.forName(className));
                logger.info("Adding class name [{}] to allowedcallerClasses list", className);
            } catch (Throwable e) {
                logger.debug("Fail to add class name to" + className + "allowedcallerClasses list", e);
            }
        }

    }

    @Bean
    public CurrentTraceContext.ScopeDecorator scopeDecoratorCust() {
        return new BraveScopeDecorator();
    }

    /**
     * Inner (non-static) class so it can read the outer allowedCallerClasses, which init must have
     * filled before any scope is decorated.
     */
    public class BraveScopeDecorator implements CurrentTraceContext.ScopeDecorator {

        @Inject
        private SecurityManagerImpl securityManagerImpl;

        Logger logger = LoggerFactory.getLogger(BraveScopeDecorator.class);

        @Override
        public CurrentTraceContext.Scope decorateScope(TraceContext currentSpan, CurrentTraceContext.Scope scope) {
            if (logger.isInfoEnabled()) {
                // Skips null spans and spans whose ID equals the trace ID, as a root span's does
                // in Brave; && short-circuits, so the stack scan runs only for the remaining
                // spans.
                if (currentSpan != null && !(currentSpan.spanId() == currentSpan.traceId())
                        && securityManagerImpl.isCallerClass(allowedCallerClasses)) {
                    logger.info("Span [{}]", currentSpan);
                }
            }
            // Hands back the scope unchanged, so the decorator only observes and never alters
            // tracing.
            return scope;
        }
    }

}

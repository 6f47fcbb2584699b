/*
 * Checks the optimistic lock beans of MsbResourceOptimisticLocksMappingConfig: an If-Match value
 * is split into name=value pairs, values added for a response become an ETag, and lock values are
 * not carried past the request they came with. Each test builds its own context with
 * etag.quotes.enabled on or off and closes it when the test ends.
 */
package com.mellano.msbase.resource.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellano.msbase.resource.lock.config.MsbResourceOptimisticLocksMappingConfig;
import com.mellano.msbase.resource.lock.implementation.OptimisticLocksMappingException;
import com.mellano.msbase.resource.lock.interfaces.IEtagRequestMapper;
import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksForResponse;
import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksFromRequest;

import feign.RequestTemplate;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class OptimisticLocksTest {

	/**
	 * The property must be applied before refresh so that the beans see it while they are created.
	 */
	private static AnnotationConfigApplicationContext context(boolean quotes) {
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		TestPropertyValues.of("etag.quotes.enabled=" + quotes).applyTo(ctx);
		ctx.register(MsbResourceOptimisticLocksMappingConfig.class);
		ctx.refresh();
		return ctx;
	}

	@Test
	void ifMatchGivesLockValuesAndResponseGetsETag() {
		try (AnnotationConfigApplicationContext ctx = context(false)) {
			IOptimisticLocksFromRequest request = ctx.getBean(IOptimisticLocksFromRequest.class);
			// Commas separate pairs, and the equals sign splits each pair into a name and a value.
			request.setFromIfMatch("version=1,other=7");
			assertEquals("1", request.getValueSetFromIfMatch("version", null));
			// A name that was not in the If-Match header throws instead of returning the null
			// second argument.
			assertThrows(OptimisticLocksMappingException.class, () -> request.getValueSetFromIfMatch("missing", null));

			IOptimisticLocksForResponse response = ctx.getBean(IOptimisticLocksForResponse.class);
			response.add("version", "2");
			// With quotes off, the ETag is the bare pair "version=2".
			assertEquals("version=2", response.addETagToHeaders(new HttpHeaders()).getETag());

			// a quoted value is unquoted at both ends even with quotes off
			IOptimisticLocksFromRequest quoted = ctx.getBean(IOptimisticLocksFromRequest.class);
			// The outer quotes are stripped from the value, so the name is "a" and not "\"a".
			quoted.setFromIfMatch("\"a=1\"");
			assertEquals("1", quoted.get("a"));
			assertNull(quoted.get("\"a"));

			// A pair with an empty value is refused.
			assertThrows(OptimisticLocksMappingException.class,
					() -> ctx.getBean(IOptimisticLocksFromRequest.class).setFromIfMatch("a="));
		}
	}

	@Test
	void quotesEnabledUnquotesEachPairAndQuotesTheETag() {
		try (AnnotationConfigApplicationContext ctx = context(true)) {
			IOptimisticLocksFromRequest request = ctx.getBean(IOptimisticLocksFromRequest.class);
			// With quotes on, each pair is quoted on its own and unquoted one by one.
			request.setFromIfMatch("\"a=1\",\"b=2\"");
			assertEquals("1", request.get("a"));
			assertEquals("2", request.get("b"));

			IOptimisticLocksForResponse response = ctx.getBean(IOptimisticLocksForResponse.class);
			response.add("version", "2");
			// A null header set is accepted; a new one is returned with the quoted ETag.
			assertEquals("\"version=2\"", response.addETagToHeaders(null).getFirst(HttpHeaders.ETAG));
		}
	}

	@Test
	void aLockNoOutgoingRequestTookEndsWithTheIncomingRequest() {
		try (AnnotationConfigApplicationContext ctx = context(false)) {
			IEtagRequestMapper mapper = ctx.getBean(IEtagRequestMapper.class);
			ServletRequestAttributes incoming = new ServletRequestAttributes(new MockHttpServletRequest());
			RequestContextHolder.setRequestAttributes(incoming);
			// The lock is set while an incoming request is bound to the thread.
			mapper.setFromIfMatch("version=1");
			// Completing the incoming request ends the lock value before any outgoing request has
			// used it.
			incoming.requestCompleted();
			RequestContextHolder.resetRequestAttributes();

			RequestTemplate later = new RequestTemplate();
			mapper.apply(later);
			// A template applied after that request gets no header.
			assertTrue(later.headers().isEmpty());
		}
	}
}

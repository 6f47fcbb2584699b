// Stand-in: the sign-in library, read from the request's bearer JWT claims (unverified).
package com.mellano.stubs.signin;

import com.mellano.msb.wrapper.ICustomerInformation;
import com.mellano.msb.wrapper.IMsbWrapperSecurity;
import com.mellano.msb.wrapper.ISessionProvider;
import com.nimbusds.jwt.JWTParser;

import java.io.IOException;
import java.security.Principal;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * STAND-IN for the sign-in (MSB wrapper) library, which no registry serves.
 * <p>
 * Reads the current request's {@code Authorization: Bearer <JWT>} header. The token is parsed, NOT verified
 * (signed or unsigned tokens are both accepted). Its claims give:
 * <ul>
 * <li>{@link ICustomerInformation}: {@code customerId}, {@code salesChannel} and all claims;</li>
 * <li>{@link IMsbWrapperSecurity}: the raw token, the request headers and all claims of the initiator;</li>
 * <li>{@link ISessionProvider}: the {@code sid} claim;</li>
 * <li>as a request filter: a Spring Security {@code Authentication} for the request (principal {@code sub},
 * else {@code customerId}), cleared when the request ends.</li>
 * </ul>
 * Outside a request, or without a readable bearer token, there are no claims (empty map, null values).
 */
@Component
public class JwtSignInStandIn extends OncePerRequestFilter
		implements IMsbWrapperSecurity, ICustomerInformation, ISessionProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(JwtSignInStandIn.class);

	private static final String BEARER = "Bearer ";
	private static final String CLAIMS_ATTRIBUTE = JwtSignInStandIn.class.getName() + ".claims";

	public static final String CUSTOMER_ID_CLAIM = "customerId";
	public static final String SALES_CHANNEL_CLAIM = "salesChannel";
	public static final String SESSION_ID_CLAIM = "sid";
	public static final String SUBJECT_CLAIM = "sub";

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		Map<String, Object> claims = claimsOf(request);
		if (!claims.isEmpty()) {
			Object principal = claims.get(SUBJECT_CLAIM) != null ? claims.get(SUBJECT_CLAIM) : claims.get(CUSTOMER_ID_CLAIM);
			Authentication authentication = new UsernamePasswordAuthenticationToken(String.valueOf(principal),
					tokenOf(request), Collections.emptyList());
			SecurityContextHolder.getContext().setAuthentication(authentication);
			// the request's principal too, as a servlet container's sign-in would set it
			request = new HttpServletRequestWrapper(request) {
				@Override
				public Principal getUserPrincipal() {
					return authentication;
				}
			};
		}
		try {
			chain.doFilter(request, response);
		} finally {
			SecurityContextHolder.clearContext();
		}
	}

	@Override
	public String customerId() {
		return stringClaim(CUSTOMER_ID_CLAIM);
	}

	@Override
	public String salesChannel() {
		return stringClaim(SALES_CHANNEL_CLAIM);
	}

	@Override
	public Map<String, Object> getCustomerInformationData() {
		return currentClaims();
	}

	@Override
	public Map<String, Object> getInitiatorAuthorizationClaims() {
		return currentClaims();
	}

	@Override
	public String getSecurityToken() {
		HttpServletRequest request = currentRequest();
		return request == null ? null : tokenOf(request);
	}

	@Override
	public Map<String, Object> getHeaders() {
		return new LinkedHashMap<>(getForwardedHeaders());
	}

	@Override
	public Map<String, String> getForwardedHeaders() {
		HttpServletRequest request = currentRequest();
		Map<String, String> headers = new LinkedHashMap<>();
		if (request != null) {
			for (String name : Collections.list(request.getHeaderNames())) {
				headers.put(name, String.join(",", Collections.list(request.getHeaders(name))));
			}
		}
		return headers;
	}

	@Override
	public String getSessionId() {
		return stringClaim(SESSION_ID_CLAIM);
	}

	private String stringClaim(String name) {
		Object value = currentClaims().get(name);
		return value == null ? null : String.valueOf(value);
	}

	private Map<String, Object> currentClaims() {
		HttpServletRequest request = currentRequest();
		return request == null ? Collections.emptyMap() : claimsOf(request);
	}

	private static HttpServletRequest currentRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
	}

	private static String tokenOf(HttpServletRequest request) {
		String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
		if (authorization == null || !authorization.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
			return null;
		}
		return authorization.substring(BEARER.length()).trim();
	}

	/** The token's claims, parsed once per request and kept as a request attribute. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> claimsOf(HttpServletRequest request) {
		Object cached = request.getAttribute(CLAIMS_ATTRIBUTE);
		if (cached instanceof Map) {
			return (Map<String, Object>) cached;
		}
		Map<String, Object> claims = Collections.emptyMap();
		String token = tokenOf(request);
		if (token != null && !token.isEmpty()) {
			try {
				claims = Collections.unmodifiableMap(new LinkedHashMap<>(JWTParser.parse(token).getJWTClaimsSet().getClaims()));
			} catch (ParseException e) {
				LOGGER.warn("JwtSignInStandIn: unreadable bearer token: {}", e.getMessage());
			}
		}
		request.setAttribute(CLAIMS_ATTRIBUTE, claims);
		return claims;
	}
}

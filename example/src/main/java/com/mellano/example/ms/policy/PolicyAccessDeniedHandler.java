package com.mellano.example.ms.policy;

import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Answers a request that a policy denied (Spring Security's {@link AccessDeniedException}) with 403 and the
 * policy's message.
 */
@RestControllerAdvice
public class PolicyAccessDeniedHandler {

	@ExceptionHandler(AccessDeniedException.class)
	public ResponseEntity<Map<String, String>> accessDenied(AccessDeniedException exception) {
		return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Collections.singletonMap("message", exception.getMessage()));
	}
}

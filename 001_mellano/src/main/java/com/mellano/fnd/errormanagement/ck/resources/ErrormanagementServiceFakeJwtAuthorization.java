/*
 * Adds to each Feign request it intercepts an Authorization header made of the Bearer scheme, a
 * space and the fixed JWT constant.
 */
package com.mellano.fnd.errormanagement.ck.resources;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.stereotype.Component;

@Component
public class ErrormanagementServiceFakeJwtAuthorization implements RequestInterceptor {

	private static final String BEARER = "Bearer";

	private static final String JWT = "YOUR_JWT_TOKEN";

	@Override
	public void apply(RequestTemplate template) {
		template.header("Authorization", BEARER + " " + JWT);
	}

}

// Stand-in for the JWT library's Feign interceptor (the sign-in/JWT service is not available here).
package com.mellano.msnext.securityjwt;

import feign.RequestInterceptor;
import feign.RequestTemplate;

/**
 * Adds {@code Authorization: Bearer <service JWT>} to each Feign request, the token taken from a
 * {@link JwtServiceTokenProvider} at the time of the call.
 */
public class JwtServiceFeignRequestInterceptor implements RequestInterceptor {

    private final JwtServiceTokenProvider serviceJwtProvider;

    private JwtServiceFeignRequestInterceptor(JwtServiceTokenProvider serviceJwtProvider) {
        this.serviceJwtProvider = serviceJwtProvider;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(RequestTemplate template) {
        template.header("Authorization", "Bearer " + serviceJwtProvider.getServiceJwt());
    }

    public static class Builder {

        private JwtServiceTokenProvider serviceJwtProvider;

        public Builder serviceJwtProvider(JwtServiceTokenProvider serviceJwtProvider) {
            this.serviceJwtProvider = serviceJwtProvider;
            return this;
        }

        public JwtServiceFeignRequestInterceptor build() {
            return new JwtServiceFeignRequestInterceptor(serviceJwtProvider);
        }
    }
}

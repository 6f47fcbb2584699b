// Stand-in for the JWT library's service-token provider (the sign-in/JWT service is not available here).
package com.mellano.msnext.securityjwt;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Supplies the JWT a microservice sends when it calls another service. A configured test JWT
 * ({@code com.mellano.msnext.securityjwt.testing.test-service-jwt}) is returned as it is;
 * otherwise an unsigned JWT (alg "none") is minted for the service, valid for 300 seconds.
 */
@Component
public class JwtServiceTokenProvider {

    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final long VALIDITY_SECONDS = 300;

    private final String testJwt;
    private final String serviceName;

    public JwtServiceTokenProvider(
            @Value("${com.mellano.msnext.securityjwt.testing.test-service-jwt:}") String testJwt,
            @Value("${spring.application.name:service}") String serviceName) {
        this.testJwt = testJwt;
        this.serviceName = serviceName;
    }

    /**
     * @return the JWT to send as bearer token
     */
    public String getServiceJwt() {
        if (!testJwt.isEmpty()) {
            return testJwt;
        }
        long now = Instant.now().getEpochSecond();
        String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
        String claims = String.format("{\"sub\":\"%s\",\"iss\":\"%s\",\"internal\":true,\"jti\":\"%s\",\"iat\":%d,\"exp\":%d}",
                serviceName, serviceName, UUID.randomUUID(), now, now + VALIDITY_SECONDS);
        return encode(header) + "." + encode(claims) + ".";
    }

    private static String encode(String json) {
        return B64.encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Builds the Feign client for the error-management service as a Spring bean. It configures the
 * injected Feign.Builder with Jackson encoding and decoding, the response mapper, an error
 * decoder, ETag and header interceptors, timeouts, and at most one bearer-token interceptor. The
 * URL and timeouts come from the ErrormanagementServiceApiConfiguration bean declared here. A
 * retrying subtype of the API is registered as the primary bean, so it is preferred when code
 * injects ErrormanagementServiceApi by type.
 */
package com.mellano.fnd.errormanagement.ck.resources.config;

import com.mellano.fnd.errormanagement.ck.resources.ApiClient;
import com.mellano.fnd.errormanagement.ck.resources.ErrormanagementServiceApiWithRetryImpl;
import com.mellano.fnd.errormanagement.ck.resources.ErrormanagementServiceClientErrorDecoder;
import com.mellano.fnd.errormanagement.ck.resources.ErrormanagementServiceFakeJwtAuthorization;
import com.mellano.fnd.errormanagement.ck.resources.interfaces.ErrormanagementServiceApi;
import com.mellano.fnd.errormanagement.ck.resources.interfaces.ErrormanagementServiceApiWithRetry;
import com.mellano.msbase.resource.header.interfaces.IRequestHeadersInterceptor;
import com.mellano.msbase.resource.header.interfaces.IResponseMapper;
import com.mellano.msbase.resource.lock.interfaces.IEtagRequestMapper;
import com.mellano.msnext.securityjwt.JwtServiceFeignRequestInterceptor;
import com.mellano.msnext.securityjwt.JwtServiceTokenProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.Feign;
import feign.Request;
import feign.ResponseMapper;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.retry.annotation.EnableRetry;

@Configuration
@EnableConfigurationProperties
@EnableRetry
public class ErrormanagementServiceApiConfig {

    // value used for validation type to indicate a fake jwt
    private final String FAKE_CONSTANT = "FAKE";
    
    
    private static final Logger logger  = LoggerFactory.getLogger(ErrormanagementServiceApiConfig.class);

    /**
     * Defaults to REAL when the property is absent; only the exact string FAKE selects the
     * fake-authorization branch.
     */
    @Value("${com.mellano.msnext.securityjwt.jwt.validation.type:REAL}")
    private String validationType;

    // property to get the test jwt from the application configuration
    @Value("${com.mellano.msnext.securityjwt.testing.test-service-jwt:}")
    private String testJwt;

    /**
     * The builder is mutated in place rather than copied, so every setting below lands on this
     * injected instance.
     */
    @Inject
	Feign.Builder fb;

	@Inject
	IResponseMapper responseMapper;
	
	@Inject
	IEtagRequestMapper etagRequestInterceptor;
	
	@Inject
	IRequestHeadersInterceptor requestHeadersInterceptor;

    /**
     * Optional lets the context start without a token-provider bean; in that case the warning
     * branch below is taken.
     */
    @Inject
    private Optional<JwtServiceTokenProvider> jwtServiceTokenProvider;

    @Bean
    public ErrormanagementServiceApi beanConfigErrormanagementServiceApi() {
        ApiClient apiCli = new ApiClient();
        apiCli.setBasePath(errormanagementServiceConfiguration().getUrl());

        // The encoder gets its own copy of the client's ObjectMapper, while the decoders share the
        // original instance.
        ObjectMapper objMapperCopy = apiCli.getObjectMapper().copy();
        fb.encoder(new JacksonEncoder(objMapperCopy));
        // The cast requires the injected IResponseMapper to also implement feign.ResponseMapper;
        // otherwise bean creation fails with a ClassCastException.
        fb.mapAndDecode(((ResponseMapper) responseMapper)::map, new JacksonDecoder(apiCli.getObjectMapper()));
        
        fb.errorDecoder(new ErrormanagementServiceClientErrorDecoder(apiCli.getObjectMapper())); 
        fb.requestInterceptor(etagRequestInterceptor);
        fb.requestInterceptor(requestHeadersInterceptor);
		// Calling the @Bean method inside a @Configuration class returns the bound singleton, so
		// configured timeouts apply; the defaults are 10000 ms to connect and 60000 ms to read.
		fb.options(new Request.Options(errormanagementServiceConfiguration().getFeignConnectTimeOutMillis(),
                errormanagementServiceConfiguration().getFeignReadTimeoutMillis()));
        // Add the fake authorization header when fake jwt validation is configured and no test jwt is set
        if (FAKE_CONSTANT.equals(validationType) && testJwt.isEmpty()) {
            fb.requestInterceptor(new ErrormanagementServiceFakeJwtAuthorization());
        } else if (jwtServiceTokenProvider.isPresent()) {
            fb.requestInterceptor(JwtServiceFeignRequestInterceptor.builder()
                    .serviceJwtProvider(jwtServiceTokenProvider.get())
                    .build());
        } else {
            // Requests are still built and sent, just without an Authorization header from this
            // configuration.
            logger.warn("No bearer token is being added to the feign request, "
                    + "this might be due to not setting the 'com.mellano.msnext.securityjwt.jwt.validation.type' to 'FAKE' "
                    + "or no bean of type com.mellano.msnext.securityjwt.JwtServiceTokenProvider was found");
        }
        logger.debug("Feign.Builder instance is of {}", fb.getClass().getCanonicalName());

        apiCli.setFeignBuilder(fb);
        
        // Runs only after the builder is fully configured, so the generated client picks up all
        // the settings above.
        return apiCli.buildClient(ErrormanagementServiceApi.class);
    }

    @Bean
    public ErrormanagementServiceApiConfiguration errormanagementServiceConfiguration() {
        return new ErrormanagementServiceApiConfiguration();
    }

    @Bean
	@Primary
	public ErrormanagementServiceApiWithRetry errormanagementServiceWithRetry() {
		return new ErrormanagementServiceApiWithRetryImpl();
	}

}

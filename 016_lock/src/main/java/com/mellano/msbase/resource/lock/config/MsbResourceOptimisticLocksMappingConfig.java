/*
 * Spring configuration that builds the optimistic-lock objects and the two ETag mappers. Each of
 * the four lock beans receives the same two flags read from properties. Each is prototype-scoped,
 * so every lookup yields an object with its own empty lock map; this matters because a lock map
 * accepts only one If-Match parse. The two mappers are singletons: they pull fresh lock objects
 * through injected providers and keep per-thread state themselves.
 */
package com.mellano.msbase.resource.lock.config;

import com.mellano.msbase.resource.lock.implementation.EtagRequestMapper;
import com.mellano.msbase.resource.lock.implementation.EtagResponseMapper;
import com.mellano.msbase.resource.lock.implementation.OptimisticLocksForGatewayRequest;
import com.mellano.msbase.resource.lock.implementation.OptimisticLocksForResponse;
import com.mellano.msbase.resource.lock.implementation.OptimisticLocksFromGatewayResponse;
import com.mellano.msbase.resource.lock.implementation.OptimisticLocksFromRequest;
import com.mellano.msbase.resource.lock.interfaces.IEtagRequestMapper;
import com.mellano.msbase.resource.lock.interfaces.IEtagResponseMapper;
import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksForGatewayRequest;
import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksForResponse;
import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksFromGatewayResponse;
import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksFromRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class MsbResourceOptimisticLocksMappingConfig {
  /**
   * Defaults to false when the property is absent; when true, the handler's getValueSetFromIfMatch
   * rejects a known lock value that differs from the parsed one.
   */
  @Value("${etag.checkLockVal.enabled:false}")
  private boolean checkLockValEnabled;

  /**
   * Defaults to false; when true, ETag clauses are written each in double quotes, and each
   * comma-separated If-Match part has its own quotes stripped on parsing.
   */
  @Value("${etag.quotes.enabled:false}")
  private boolean quotesEnabled;

  /**
   * @return
   *    * a new instance of IOptimisticLocksFromRequest per lookup
   */
  @Bean
  @Scope("prototype")
  public IOptimisticLocksFromRequest optimisticLocksFromRequest() {
    return new OptimisticLocksFromRequest(checkLockValEnabled, quotesEnabled);
  }

  @Bean
  @Scope("prototype")
  public IOptimisticLocksForResponse optimisticLocksForResponse() {
    return new OptimisticLocksForResponse(checkLockValEnabled, quotesEnabled);
  }

  @Bean
  @Scope("prototype")
  public IOptimisticLocksForGatewayRequest optimisticLocksForGWRequest() {
    return new OptimisticLocksForGatewayRequest(checkLockValEnabled, quotesEnabled);
  }

  @Bean
  @Scope("prototype")
  public IOptimisticLocksFromGatewayResponse optimisticLocksFromGWResponse() {
    return new OptimisticLocksFromGatewayResponse(checkLockValEnabled, quotesEnabled);
  }

  /**
   * @return
   *    * a single instance of IEtagResponseMapper
   */
  @Bean
  public IEtagResponseMapper etagResponseMapper() {
    return new EtagResponseMapper();
  }

  /**
   * @return
   *    * a single instance of IEtagRequestMapper
   */
  @Bean
  public IEtagRequestMapper etagRequestMapper() {
    return new EtagRequestMapper();
  }

}

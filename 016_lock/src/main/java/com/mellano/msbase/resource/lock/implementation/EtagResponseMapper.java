/*
 * Captures the ETag of a gateway response into a per-thread lock object that the caller collects
 * once. map parses the first value under the ETag header key into a fresh lock object and stores
 * it. getOptimisticLocks and getETag hand that object out and clear it, so a second read without
 * another map returns null.
 */
package com.mellano.msbase.resource.lock.implementation;

import com.mellano.msbase.resource.lock.interfaces.IEtagResponseMapper;
import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksFromGatewayResponse;

import feign.Response;

import java.lang.reflect.Type;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Provider;

public class EtagResponseMapper implements IEtagResponseMapper {
  private ThreadLocal<IOptimisticLocksFromGatewayResponse> threadLocal =
      new ThreadLocal<IOptimisticLocksFromGatewayResponse>();

  @Inject
  private Provider<IOptimisticLocksFromGatewayResponse> optLockFromGWResponseProvider;

  /**
   * The response passes through unchanged; a later map on the same thread replaces any lock not
   * yet read, and a * or malformed ETag makes the parse throw.
   */
  public Response map(Response response, Type type) {
    if (response.headers().get("ETag") != null) {
      String etagStr = response.headers().get("ETag").iterator().next();
      IOptimisticLocksFromGatewayResponse optLockFromResponse = optLockFromGWResponseProvider.get();
      optLockFromResponse.setFromIfMatch(etagStr);
      threadLocal.set(optLockFromResponse);
    }
    return response;
  }

  @Override
  public IOptimisticLocksFromGatewayResponse getOptimisticLocks() {
    IOptimisticLocksFromGatewayResponse optimisticLock = threadLocal.get();
    if (optimisticLock != null) {
      threadLocal.remove();
    }
    return optimisticLock;
  }

  @Override
  public String getETag() {
    String eTag = null;
    IOptimisticLocksFromGatewayResponse optimisticLock = getOptimisticLocks();
    if (optimisticLock != null) {
      // Rebuilt from the parsed pairs, so quoting follows the quotes flag: "a=1" received with
      // quotes off comes back as a=1.
      eTag = optimisticLock.getEtagAsString();
    }
    return eTag;
  }

  @PreDestroy
  public void unload() {
    threadLocal.remove();
  }
}

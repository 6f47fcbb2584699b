/*
 * Carries an optimistic lock from the current thread onto the next outgoing Feign request as an
 * If-Match header. setFromIfMatch or setOptimisticLocks store a lock object in a thread-local.
 * apply later reads it, writes the header and clears it, so only the first outgoing request after
 * a set receives the header.
 */
package com.mellano.msbase.resource.lock.implementation;

import com.mellano.msbase.resource.lock.interfaces.IEtagRequestMapper;
import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksForGatewayRequest;

import feign.RequestTemplate;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Provider;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class EtagRequestMapper implements IEtagRequestMapper {
  private ThreadLocal<IOptimisticLocksForGatewayRequest> threadLocal =
      new ThreadLocal<IOptimisticLocksForGatewayRequest>();

  @Inject
  private Provider<IOptimisticLocksForGatewayRequest> optimisticLockProvider;

  /**
   * Does nothing when no lock was set on this thread; once a header is added, later calls on this
   * thread add none until another set.
   */
  public void apply(RequestTemplate template) {
    IOptimisticLocksForGatewayRequest optLockFromDto = threadLocal.get();
    if (optLockFromDto != null) {
      optLockFromDto.addETagToFeignHeaders(template);
      threadLocal.remove();
    }
  }

  @Override
  public void setOptimisticLocks(IOptimisticLocksForGatewayRequest optLock) {
    threadLocal.set(optLock);
    // Dropped when the incoming request ends, so a lock that no outgoing request took does not
    // reach a later request on this pooled thread.
    RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
    if (requestAttributes != null) {
      requestAttributes.registerDestructionCallback(EtagRequestMapper.class.getName(), threadLocal::remove,
          RequestAttributes.SCOPE_REQUEST);
    }
  }

  @Override
  public void setFromIfMatch(String ifMatch) {
    // Null or empty values are ignored, but a * value reaches the lock's setFromIfMatch, which
    // throws OptimisticLocksMappingException.
    if (ifMatch != null && !ifMatch.isEmpty()) {
      // A fresh prototype instance per call, since a lock map refuses a second parse.
      IOptimisticLocksForGatewayRequest optimisticLock = optimisticLockProvider.get();
      optimisticLock.setFromIfMatch(ifMatch);
      setOptimisticLocks(optimisticLock);
    }
  }

  @PreDestroy
  public void unload() {
  }
}

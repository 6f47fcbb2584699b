/*
 * Runs as AspectJ before-advice ahead of any insert, upsert, update, mutate or delete method of
 * CouchbaseDTOProvider. If the message being processed has its point of no return at the database
 * transaction and its keeper offset is not yet updated, it asks the idempotency keeper updater to
 * update the offset before the write takes place.
 */
package com.mellano.msbase.persistence.couchbase.idempotency;

import com.mellano.msb.async.interfaces.idempotency.IIdempotencyKeeperUpdater;
import com.mellano.msb.async.interfaces.idempotency.IMessageInfo;
import com.mellano.msb.async.interfaces.idempotency.PONR;

import javax.inject.Inject;
import javax.inject.Provider;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class CouchbaseAsyncIdempotencyAspect {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(CouchbaseAsyncIdempotencyAspect.class);

  @Inject
  private IIdempotencyKeeperUpdater idempotencyKeeperUpdater;

  @Inject
  private Provider<IMessageInfo> messageInfoProvider;


  @Before("execution(* com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider.insert*(..)) "
      + "|| execution(* com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider.upsert*(..)) "
      + "|| execution(* com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider.update*(..)) "
      + "|| execution(* com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider.mutate*(..)) "
      + "|| execution(* com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider.delete*(..))")
  public void updateIdempotencyKeeper(JoinPoint joinPoint) {
    // If no updater was injected, the advice does nothing and the database call proceeds
    // unchanged.
    if (idempotencyKeeperUpdater == null) {
      return;
    }

    // The message info is fetched from the provider on every call, so each advised write sees the
    // current message.
    IMessageInfo asyncIdempotecyMessage = messageInfoProvider.get();
    // Both conditions must hold, and the offset-updated flag stops a repeat update when one
    // message performs several writes.
    if (asyncIdempotecyMessage.getPonr() == PONR.DB_TRANSACTION
        && !asyncIdempotecyMessage.isKeeperOffsetUpdated()
    ) {
      idempotencyKeeperUpdater.updateIdempotencyKeeperOffset();

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Idempotency keeper offset updated at {}", joinPoint.getSignature().getName());
      }
    }
  }
}

/*
 * Wraps every @StreamListener method so each consumed message is checked for idempotency before
 * the listener body runs. The advice takes a key from the first listener argument, lets the
 * optional multiple-versions manager reject keys it has already handled, then looks up the message
 * type's configuration for the channel. When that configuration's PONR is CONSUMING, it fills the
 * IMessageInfo from its provider and asks the keeper updater to advance the offset. Both duplicate
 * exceptions, whether raised by these checks or by the listener, end the advice quietly, so a
 * duplicate simply produces no processing.
 */
package com.mellano.msbase.async.idempotency.implementation;

import com.mellano.msb.async.interfaces.idempotency.IIdempotencyKeeperUpdater;
import com.mellano.msb.async.interfaces.idempotency.PONR;
import com.mellano.msb.asyncmessaging.message.intf.IMessageInfo;
import com.mellano.msbase.async.idempotency.exception.DuplicateMessageException;
import com.mellano.msbase.async.idempotency.exception.DuplicateMultiVersionMessageException;
import com.mellano.msbase.idempotency.config.IdempotencyAsyncConfig;
import com.mellano.msbase.idempotency.interfaces.IIdempotencyAsyncConfigProvider;
import com.mellano.msbase.idempotency.interfaces.IIdempotencyConfig;
import com.mellano.msbase.idempotency.interfaces.IIdempotencyMessageConfig;

import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Provider;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.annotation.StreamListener;

@Aspect
public class IdempotencyKeeperAspect {
	/**
	 * THE LOGGER OBJECT.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(IdempotencyKeeperAspect.class);

    /**
     * When this is null, idempotency is not configured and the advice passes every message
     * straight through.
     */
    @Inject
    private IdempotencyAsyncConfig idempotencyAsyncConfig;

    @Inject
    private IIdempotencyKeeperUpdater idempotencyKeeperUpdater;

    @Inject
    private Provider<IMessageInfo> messageInfoProvider;

    @Inject
    private IIdempotencyAsyncConfigProvider idempotencyAsyncConfigProvider;

    /**
     * Empty when no MultipleVersionsIdempotencyMgr bean is available, which turns the
     * multiple-versions check off.
     */
    @Inject
    private Optional<MultipleVersionsIdempotencyMgr> multipleVersionsIdempotencyMgr;

    /**
     * The PONR constant CONSUMING
     */
    public static final String PONR_CONSUMING = "consuming";

    /**
     * the Around advice adjusted to StreamListener annotation
     *
     * @param joinPoint     The pointcut join point of StreamListener annotation
     * @param streamListener The StreamListener annotation
     * @throws Throwable throws a general throwable in case of processing errors
     */

    @Around("@annotation(streamListener)")
    public void startConsumingMessage(ProceedingJoinPoint joinPoint, StreamListener streamListener) throws Throwable {

        if (idempotencyAsyncConfig == null) {
            joinPoint.proceed();
            return;
        }

        // get message key
        Object msg = joinPoint.getArgs()[0];
        // The message must be the listener's first argument; keyless messages are processed with
        // no idempotency bookkeeping.
        var messageKey = AsyncIdempotencyUtils.messageKeyOf(msg);
        if(!messageKey.isPresent()) {
			LOGGER.debug("The message {} is not associated with a message key", msg);
            joinPoint.proceed();
            return;
        }
        var key = messageKey.get();
        // The annotation value is the bound channel name, used both as the multiple-versions cache
        // scope and for the topic config lookup.
        var channel = streamListener.value();

		// The multiple-versions check runs first, so a key it has already seen never reaches the
		// config lookup, the offset update or the listener.
		try {
			// Skip the message if the multiple versions manager has already handled it
			multipleVersionsIdempotencyMgr.ifPresent(mgr -> this.checkMultipleVersionsIdempotency(mgr, channel, key));

			// get message metadata
			var messageType = AsyncIdempotencyUtils.messageTypeOf(msg);
			var messageConfig = this.getMessageConfig(messageType, channel);

			// validate message metadata and start consuming
			messageConfig.ifPresent(config -> this.startConsuming(key, config, joinPoint));

			// Runs whenever no duplicate was thrown, including when no message config matched.
			joinPoint.proceed();
        } catch (DuplicateMessageException ex) {
            // duplicate message, do nothing
        } catch (DuplicateMultiVersionMessageException ex) {
          // DuplicateMultiVersionMessageException , do nothing
        }
    }
    
    private void checkMultipleVersionsIdempotency(MultipleVersionsIdempotencyMgr mgr, String channel, String messageKey) {
  		// A hit means this channel and key were handled before; the exception unwinds to the
  		// advice, which drops the message.
  		if (mgr.cacheContainsKey(channel, messageKey)) {
  			if (LOGGER.isInfoEnabled()) {
  				LOGGER.info("Multiple versions idempotency info : skipping event id = {} becasue it was already handled!", messageKey);
  			}
  			throw new DuplicateMultiVersionMessageException(String.format("Multiple versions idempotency exception : Event ID = %s was already handled !", messageKey));
  		}
    }

    private void startConsuming(String messageKey, IIdempotencyMessageConfig messageConfig, JoinPoint joinPoint) {
        // The provider supplies the IMessageInfo that is filled with the key, the configured PONR
        // and a cleared offset-updated flag.
        var asyncIdempotecyMessage = messageInfoProvider.get();
        asyncIdempotecyMessage.setMessageKey(messageKey);
        asyncIdempotecyMessage.setPonr(messageConfig.getPonr());
        // Only CONSUMING updates the offset in this aspect; for other PONR values the message info
        // is still filled but no update is made here.
        asyncIdempotecyMessage.setKeeperOffsetUpdated(false);

        // only the consuming phase is handled here
        if (asyncIdempotecyMessage.getPonr() == PONR.CONSUMING) {
            // PONR point of consuming, update the idempotency keeper offset
            idempotencyKeeperUpdater.updateIdempotencyKeeperOffset();
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Idempotency keeper offset updated at {}", joinPoint.getSignature().getName());
            }
        }
    }

    private Optional<IIdempotencyMessageConfig> getMessageConfig(String messageType, String channel) {
        // get topic configuration
        IIdempotencyConfig config  = idempotencyAsyncConfigProvider.getConfig(channel);
        // Unconfigured or disabled channels yield empty, so startConsuming is skipped but the
        // listener still runs.
        if (config == null || !config.isEnabled()) {
            return Optional.empty();
        }

        // get message configuration
        Map messageConfigMap = config.getConfiguredMessages();

        // A topic with no message map is treated as having no idempotent message types.
        if (messageConfigMap == null)
        {
            return Optional.empty();
        }

        // Lookup is by the payload's simple class name; a missing or disabled entry gives empty,
        // e.g. a type that is listed but disabled is processed without bookkeeping.
        IIdempotencyMessageConfig messageConfiguration = (IIdempotencyMessageConfig) messageConfigMap.get(messageType);
        return Optional.ofNullable(messageConfiguration).filter(IIdempotencyMessageConfig::isEnabled);
    }

}

/*
 * Intercepts every method annotated with StreamListener and uses the injected idempotency store so
 * that a message's handler runs at most once per message key. From the listener's channel and the
 * message type it looks up a per-channel, per-type enabled flag in the core config; messages that
 * are disabled or carry no key proceed unguarded. For guarded messages, tryProcess decides the
 * path. An unprocessed key runs the handler and is then marked processed, or unprocessed on
 * exception. A processed or in-progress key is only logged and its handler is skipped. An optional
 * hook then receives the message.
 */
package com.mellano.msbase.idempotency.asyncmessaging;

import com.mellano.msb.asyncmessaging.message.resource.intf.IResourceBaseMessage;
import com.mellano.msb.asyncmessaging.tmf.message.intf.IMessageModel;
import com.mellano.msb.asyncmessaging.tmf.message.intf.ITmfMessage;
import com.mellano.msbase.idempotency.config.IdempotencyCoreConfig;
import com.mellano.msbase.idempotency.interfaces.IIdempotency;

import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.annotation.StreamListener;

/**
 * Idempotency aspect for StreamListener methods that guards the business
 * processing from processing the same message more than once.
 */
@Aspect
@Deprecated(since = "6.5.0")
public class IdempotencyAspect {

	@Inject
	private IIdempotency idempotency;

	@Inject
	private IdempotencyCoreConfig idempotencyCoreConfig;

	/**
	 * Wrapped in Optional so the application can run without a post-processing bean.
	 */
	@Inject
	private Optional<IIdempotencyAspectPostProcessing> idempotencyAspectPostProcessing;


	private static final Logger logger = LoggerFactory.getLogger(IdempotencyAspect.class);

	@Around("@annotation(streamListener)")
	public void idempotency(ProceedingJoinPoint pjp, StreamListener streamListener) throws Throwable {

		// With no message config the handler runs directly and the post-processing hook is not
		// called.
		if (idempotencyCoreConfig == null || !idempotencyCoreConfig.hasMessages()) {
			pjp.proceed();
			return;
		}

		// The listener's first argument is taken as the message; its type and key drive every
		// later decision.
		Object msg = pjp.getArgs()[0];
		String channel = streamListener.value();
		String type = typeOf(msg);
		String idempotencyKey = messageKeyOf(msg);
		boolean enabled = isIdempotencyEnabled(channel, type);

		if (!enabled || idempotencyKey == null) {
			pjp.proceed();
		} else {
			// Only an UNPROCESSED status lets the handler run; any other status means the key was
			// already claimed.
			IIdempotency.Status status = idempotency.tryProcess(idempotencyKey);
			if (status == IIdempotency.Status.UNPROCESSED) {
				performUnprocess(pjp, idempotencyKey);
			} else {
				performInprogressOrProcess(msg, channel, status);
			}
		}

		// Reached after both branches, including duplicates whose handler was skipped, but not
		// when the handler threw.
		if(idempotencyAspectPostProcessing.isPresent()) {
			idempotencyAspectPostProcessing.get().execute(msg);
		}

	}

	private void performInprogressOrProcess(Object msg, String channel, IIdempotency.Status status) {
		String payload = msg.toString();
		// Payloads longer than 2000 characters are cut to their first 1999 before logging.
		payload = payload.length() > 2000 ? payload.substring(0, 1999) : payload;
		if(status == IIdempotency.Status.PROCESSED) {
			if(logger.isWarnEnabled()) {
				logger.warn("Idempotency Failure, Duplicate message, {}, message={}",
						describe(channel,msg), payload);
			}
		} else {
			if(logger.isErrorEnabled()) {
				logger.error("Idempotency Error, Message retried while processing is in-progress, {}, message={}",
						describe(channel,msg), payload);
			}
		}
	}

	/**
	 * The key is marked processed only after proceed returns normally; on an exception it is
	 * released as unprocessed and the exception is rethrown, so a redelivered copy can run again.
	 */
	private void performUnprocess(ProceedingJoinPoint pjp, String idempotencyKey) throws Throwable {
		try {
			pjp.proceed();
		} catch(Exception e) {
			markAsUnprocessed(idempotencyKey);
			throw e;
		}
		markAsProcessed(idempotencyKey);
	}

	/**
	 * A resource message reports its own type, and a TMF message uses the simple class name of its
	 * event; any other message yields its class's simple name, e.g. "OrderCreated" for a message
	 * of class OrderCreated.
	 */
	private <T> String typeOf(T msg) {
		if(IResourceBaseMessage.class.isAssignableFrom(msg.getClass())) {
			return ((IResourceBaseMessage)msg).getType();
		} else if(ITmfMessage.class.isAssignableFrom(msg.getClass())) {
			return ((ITmfMessage)msg).getEvent().getClass().getSimpleName();
		}
		return msg.getClass().getSimpleName();
	}

	/**
	 * Reads messages.<channel>.<type>.enabled; a missing channel or type gives false, and any
	 * exception while reading is logged at debug and also gives false.
	 */
	private boolean isIdempotencyEnabled(String msgChannel, String msgType) {
		boolean enabled = false;
		try {
			Map<String, Map<String, IdempotencyCoreConfig.IdempotencyTypeConfig>> channels = idempotencyCoreConfig.getMessages();
			Map<String, IdempotencyCoreConfig.IdempotencyTypeConfig> channel = channels.get(msgChannel);

			if (channel != null) {
				IdempotencyCoreConfig.IdempotencyTypeConfig type = channel.get(msgType);
				enabled = type != null && type.isEnabled();
				logger.debug("Idempotency Config: idempotency.messages.{}.{}.enabled is {}", msgChannel, msgType, enabled);
			}
		} catch (Exception e) {
			String errorMessage = "Idempotency Config: Unable to read idempotency.messages.{}.{}.enabled. default = false. exception = {}";
			logger.debug(errorMessage, msgChannel, msgType, e);
		}
		return enabled;
	}

	/**
	 * The TMF check comes first, so a message implementing both interfaces takes its key from the
	 * event; any other message returns null and is never guarded.
	 */
	private <T> String messageKeyOf(T msg) {
		if (ITmfMessage.class.isAssignableFrom(msg.getClass())) {
			return ((ITmfMessage)msg).getEvent().getMessageKey();
		} else if (IMessageModel.class.isAssignableFrom(msg.getClass())) {
			return ((IMessageModel)msg).getMessageKey();
		}
		return null;
	}

	/**
	 * For channel "orders", type "X" and key "k1" this gives
	 * "channel(orders)type(X)messageKey(k1)".
	 */
	private <T> String describe(String channel, T msg) {
		return new StringBuilder().append("channel(").append(channel).append(")")
				.append("type(").append(typeOf(msg)).append(")")
				.append("messageKey(").append(messageKeyOf(msg)).append(")").toString();
	}

	private void markAsProcessed(String idempotencyKey) {
		idempotency.markAsProcessed(idempotencyKey);
	}

	private void markAsUnprocessed(String idempotencyKey) {
		idempotency.markAsUnprocessed(idempotencyKey);
	}


	/**
	 * Holds whatever was thrown while creating the singleton, so aspectOf can report it as the
	 * cause.
	 */
	private static Throwable initFailureCause;


	/**
	 * Returns the instance created during class initialization, or throws NoAspectBoundException
	 * carrying the recorded failure when creation failed.
	 */
	public static IdempotencyAspect aspectOf() {
		if(ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("com.mellano.msbase.idempotency.asyncmessaging.IdempotencyAspect", initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		if(ajc$perSingletonInstance != null) {
			return true;
		}
		return false;
	}

	static {
		// Creation failures are caught and recorded rather than thrown, so the class still loads
		// and the error surfaces on the first aspectOf call.
		try {
			postClinit();
		} catch (Throwable e) {
			initFailureCause = e;
		}

	}

	private static void postClinit() {
		ajc$perSingletonInstance = new IdempotencyAspect();
	}


	/**
	 * Set once by postClinit and left null when that failed; hasAspect and aspectOf both test it.
	 */
	public static IdempotencyAspect ajc$perSingletonInstance;
}

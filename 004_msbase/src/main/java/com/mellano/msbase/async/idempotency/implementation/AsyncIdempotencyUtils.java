/*
 * Static helpers that pull an idempotency key and a type name out of incoming messages, whether
 * they arrive as IMessageHolder, ITmfMessage or IMessageModel objects, as Kafka headers or as
 * Jackson JSON trees. Each key lookup returns an empty Optional instead of null when no key is
 * found, so callers such as the stream-listener aspect can skip idempotency handling for keyless
 * messages. The class holds no state and cannot be instantiated.
 */
package com.mellano.msbase.async.idempotency.implementation;

import com.mellano.msb.asyncmessaging.message.intf.IEventMetadata;
import com.mellano.msb.asyncmessaging.message.intf.IMessageHolder;
import com.mellano.msb.asyncmessaging.tmf.message.intf.IMessageModel;
import com.mellano.msb.asyncmessaging.tmf.message.intf.ITmfMessage;
import com.mellano.msbase.async.idempotency.exception.IdempotencyKeeperException;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

public class AsyncIdempotencyUtils {

  private static final String EVENT = "event";
  private static final String EVENT_ID = "eventId";
  private static final String MESSAGE_KEY = "messageKey";

  /**
   * A util class private constructor
   */
  private AsyncIdempotencyUtils() {
    // Throwing here also stops instantiation through reflection, not just ordinary construction.
    throw new IllegalStateException("Utility class");
  }

  private static final String FND_EVENT_ID = "fndEventId";

  /**
   * Gets message type given the message
   *
   * @param msg The message
   * @return The message type
   */
  public static String messageTypeOf(Object msg) {
    // Holders are unwrapped so the type reflects the carried payload, not the wrapper; any other
    // object counts as its own payload.
    Object payload = msg;
    if (msg instanceof IMessageHolder) {
      IMessageHolder holder = (IMessageHolder) msg;
      payload = holder.getPayload();
    }

    if (payload == null) {
      throw new IdempotencyKeeperException("Payload is missing for the current message");
    }
    // The simple name drops the package, e.g. a payload of class a.b.OrderCreated yields
    // "OrderCreated", which the aspect uses as the key into a topic's configured messages.
    return payload.getClass().getSimpleName();
  }

  /**
   * Gets the message key
   *
   * @param msg The message
   * @return The message key
   */
  public static Optional<String> messageKeyOf(Object msg) {
    String msgKey = null;
    if (msg instanceof IMessageHolder) {
      IMessageHolder msgHolder = (IMessageHolder) msg;
      IEventMetadata metadata = msgHolder.getEventMetadata();
      if (metadata!= null) {
        msgKey = metadata.getEventID();
      }
    } else if (msg instanceof ITmfMessage) {
      ITmfMessage tmfMessage = (ITmfMessage) msg;
      if (tmfMessage.getEventId() != null) {
        msgKey = tmfMessage.getEventId();
      } else if (tmfMessage.getEvent() != null) {
        msgKey = tmfMessage.getEvent().getMessageKey();
      }
    } else if (msg instanceof IMessageModel) {
      msgKey = ((IMessageModel) msg).getMessageKey();
    }

    // Unknown message types, missing metadata and null ids all end as Optional.empty().
    return Optional.ofNullable(msgKey);
  }
  
  /**
   * Gets the message key
   *
   * @param headers The message headers
   * @return The message key
   */
  public static Optional<String> messageKeyOf(Headers  headers) {
   // lastHeader picks the most recently added fndEventId header when several exist, and its bytes
   // are decoded as UTF-8.
   Header header = headers.lastHeader(FND_EVENT_ID);
    if(header != null ) {
      String eventId = new String ( header.value(), StandardCharsets.UTF_8);
      return Optional.of(eventId);
    }
    
    return Optional.empty();
    
  }

  public static Optional<String> messageKeyOf(JsonNode msg) {
    String msgKey=null;
    // Precedence mirrors the object overload: top-level eventId first, then event.messageKey, then
    // top-level messageKey.
    if(msg.has(EVENT_ID)) {
      msgKey=msg.get(EVENT_ID).asText();
    }
    else if(msg.has(EVENT) && msg.get(EVENT).has(MESSAGE_KEY)) {
      msgKey=msg.get(EVENT).get(MESSAGE_KEY).asText();
    }
    else if(msg.has(MESSAGE_KEY)) {
      msgKey=msg.get(MESSAGE_KEY).asText();
    }
    return Optional.ofNullable(msgKey);
  }

}

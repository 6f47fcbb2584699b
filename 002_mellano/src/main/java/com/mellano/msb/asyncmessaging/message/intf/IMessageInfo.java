package com.mellano.msb.asyncmessaging.message.intf;

import com.mellano.msb.async.interfaces.idempotency.PONR;

/**
 * State of the message being consumed on the current thread: where it was read from, its
 * idempotency key and point of no return, and whether the idempotency keeper offset moved on.
 * It extends the idempotency view, so one object serves both.
 */
public interface IMessageInfo extends com.mellano.msb.async.interfaces.idempotency.IMessageInfo {

    /**
     * @return the topic the current message was read from, or null outside a message
     */
    String getTopic();

    /**
     * @return the partition of the current message
     */
    int getPartition();

    /**
     * @return the offset of the current message
     */
    long getOffset();

    /**
     * @return the idempotency key of the current message
     */
    String getMessageKey();

    void setMessageKey(String messageKey);

    void setPonr(PONR ponr);

    void setKeeperOffsetUpdated(boolean keeperOffsetUpdated);
}

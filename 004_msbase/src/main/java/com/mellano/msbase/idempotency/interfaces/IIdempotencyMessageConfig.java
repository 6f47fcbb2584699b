/*
 * Holds one message's enabled flag and PONR; setPonr takes a String, getPonr returns PONR.
 */
package com.mellano.msbase.idempotency.interfaces;

import com.mellano.msb.async.interfaces.idempotency.PONR;

public interface IIdempotencyMessageConfig {

    boolean isEnabled();

    void setEnabled(boolean isMessageEnabled);

    PONR getPonr();

    void setPonr(String ponrString);
}

/*
 * Exposes an on/off switch plus per-message settings keyed by string name.
 */
package com.mellano.msbase.idempotency.interfaces;

import java.util.Map;

public interface IIdempotencyConfig {

    boolean isEnabled();

    void setEnabled(boolean isIdempotencyEnabled);

    Map<String, ? extends IIdempotencyMessageConfig> getConfiguredMessages();

}

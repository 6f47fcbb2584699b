package com.mellano.msbase.idempotency.config;

import com.mellano.msb.async.interfaces.idempotency.PONR;
import com.mellano.msbase.idempotency.interfaces.IIdempotencyMessageConfig;

import java.util.Locale;

/**
 * Idempotency settings of one message type: the enabled flag and the point of no return, set
 * from its configured name ("consuming" or "db_transaction", in any case).
 */
public abstract class AbstractIdempotencyMessageConfig implements IIdempotencyMessageConfig {

	private boolean enabled;

	private PONR ponr;

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean isMessageEnabled) {
		this.enabled = isMessageEnabled;
	}

	@Override
	public PONR getPonr() {
		return ponr;
	}

	@Override
	public void setPonr(String ponrString) {
		this.ponr = ponrString == null ? null : PONR.valueOf(ponrString.trim().toUpperCase(Locale.ROOT));
	}
}

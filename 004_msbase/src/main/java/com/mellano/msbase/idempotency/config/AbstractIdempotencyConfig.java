package com.mellano.msbase.idempotency.config;

import com.mellano.msbase.idempotency.interfaces.IIdempotencyConfig;
import com.mellano.msbase.idempotency.interfaces.IIdempotencyMessageConfig;

import java.util.Map;

/**
 * Idempotency settings of one topic or binding: the enabled flag and the per-message settings,
 * keyed by the message's simple class name. The messages map stays null until bound.
 */
public abstract class AbstractIdempotencyConfig implements IIdempotencyConfig {

	private boolean enabled;

	private Map<String, ? extends IIdempotencyMessageConfig> configuredMessages;

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean isIdempotencyEnabled) {
		this.enabled = isIdempotencyEnabled;
	}

	@Override
	public Map<String, ? extends IIdempotencyMessageConfig> getConfiguredMessages() {
		return configuredMessages;
	}

	public void setConfiguredMessages(Map<String, ? extends IIdempotencyMessageConfig> configuredMessages) {
		this.configuredMessages = configuredMessages;
	}
}

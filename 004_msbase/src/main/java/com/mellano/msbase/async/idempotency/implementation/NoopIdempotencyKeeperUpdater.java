/*
 * Implements IIdempotencyKeeperUpdater with an updateIdempotencyKeeperOffset that changes nothing.
 */
package com.mellano.msbase.async.idempotency.implementation;

import com.mellano.msb.async.interfaces.idempotency.IIdempotencyKeeperUpdater;

public class NoopIdempotencyKeeperUpdater implements IIdempotencyKeeperUpdater {
	
	@Override
	public void updateIdempotencyKeeperOffset() {
		// Do nothing
	}
}

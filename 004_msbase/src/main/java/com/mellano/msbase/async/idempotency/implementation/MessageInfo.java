package com.mellano.msbase.async.idempotency.implementation;

import com.mellano.msb.async.interfaces.idempotency.PONR;
import com.mellano.msb.asyncmessaging.message.intf.IMessageInfo;

/**
 * The message being consumed, one state per consumer thread. MessageInfoChannelInterceptor
 * resets it from the received Kafka headers for every message, so key, PONR and the keeper flag
 * of a previous message never leak into the next one.
 */
public class MessageInfo implements IMessageInfo {

	private static final class State {
		private String topic;
		private int partition;
		private long offset;
		private String messageKey;
		private PONR ponr;
		private boolean keeperOffsetUpdated;
	}

	private final ThreadLocal<State> state = ThreadLocal.withInitial(State::new);

	/**
	 * Starts a new message on the current thread.
	 */
	public void reset(String topic, int partition, long offset) {
		State current = new State();
		current.topic = topic;
		current.partition = partition;
		current.offset = offset;
		state.set(current);
	}

	@Override
	public String getTopic() {
		return state.get().topic;
	}

	@Override
	public int getPartition() {
		return state.get().partition;
	}

	@Override
	public long getOffset() {
		return state.get().offset;
	}

	@Override
	public String getMessageKey() {
		return state.get().messageKey;
	}

	@Override
	public void setMessageKey(String messageKey) {
		state.get().messageKey = messageKey;
	}

	@Override
	public PONR getPonr() {
		return state.get().ponr;
	}

	@Override
	public void setPonr(PONR ponr) {
		state.get().ponr = ponr;
	}

	@Override
	public boolean isKeeperOffsetUpdated() {
		return state.get().keeperOffsetUpdated;
	}

	@Override
	public void setKeeperOffsetUpdated(boolean keeperOffsetUpdated) {
		state.get().keeperOffsetUpdated = keeperOffsetUpdated;
	}
}

package com.mellano.msbase.repository.key.implementation;

import com.mellano.msbase.repository.key.interfaces.IKey;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A key made of an entity type and a sequence; its text ("entityType_sequence", or the sequence
 * alone when onlySequence is set) is the document id. Unknown JSON fields (such as the rootKey or
 * version of a root read as a SimpleKey) are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleKey implements IKey {
	private static final long serialVersionUID = 1L;

	protected String sequence;
	protected String entityType;
	protected boolean onlySequence;

	public SimpleKey() {
	}

	public SimpleKey(boolean onlySequence) {
		this.onlySequence = onlySequence;
	}

	@Override
	public String getSequence() {
		return sequence;
	}

	@Override
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	@Override
	public String getEntityType() {
		return entityType;
	}

	@Override
	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	/**
	 * Kept in JSON so that a key read back prints the same text it was stored under.
	 */
	public boolean isOnlySequence() {
		return onlySequence;
	}

	public void setOnlySequence(boolean onlySequence) {
		this.onlySequence = onlySequence;
	}

	/**
	 * The full text of the key, as the subclass prints it.
	 */
	@Override
	public String getKeyString() {
		return toString();
	}

	/**
	 * The key string is derived from the other fields; the value read from JSON is dropped.
	 */
	@Override
	public void setKeyString(String keyString) {
		// derived from entityType and sequence
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((entityType == null) ? 0 : entityType.hashCode());
		result = prime * result + ((sequence == null) ? 0 : sequence.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		SimpleKey other = (SimpleKey) obj;
		if (entityType == null) {
			if (other.entityType != null) {
				return false;
			}
		} else if (!entityType.equals(other.entityType)) {
			return false;
		}
		if (sequence == null) {
			return other.sequence == null;
		}
		return sequence.equals(other.sequence);
	}

	@Override
	public String toString() {
		return onlySequence ? sequence : entityType + "_" + sequence;
	}
}

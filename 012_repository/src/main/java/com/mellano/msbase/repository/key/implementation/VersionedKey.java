/*
 * A SimpleKey that also carries a version. Its text adds "_" and the version to the SimpleKey
 * text, and equality and hash code include the version on top of entity type and sequence.
 */
package com.mellano.msbase.repository.key.implementation;

import com.mellano.msbase.repository.key.interfaces.IVersionedKey;

/**
 * A SimpleKey carrying a version: its text is the SimpleKey text followed by "_version".
 */
public class VersionedKey extends SimpleKey implements IVersionedKey {
	private static final long serialVersionUID = 1L;

	protected String version;

	public VersionedKey() {
		super();
	}

	public VersionedKey(boolean onlySequence) {
		super(onlySequence);
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toStringUnversioned() {
		// This reuses SimpleKey's text, so onlySequence still drops the entity type: sequence 102
		// with version 5 prints "102_5".
		return super.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		// super.equals has already required the same runtime class, so obj is a VersionedKey here.
		VersionedKey other = (VersionedKey) obj;
		return (version == null) ? other.version == null : version.equals(other.version);
	}

	@Override
	public String toString() {
		// A null version prints as the text "null", for example Order_7_null.
		return toStringUnversioned() + "_" + version;
	}
}

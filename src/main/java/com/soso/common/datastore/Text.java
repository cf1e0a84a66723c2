/*
 * Immutable, serializable wrapper whose equals, hashCode and toString all follow the wrapped
 * string; a null value equals only another null-valued Text, hashes to 0 and prints as "null".
 */
package com.soso.common.datastore;

import java.io.Serializable;

/**
 * A long text value stored whole (serialized) in the datastore.
 */
public final class Text implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;

	public Text(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Text)) return false;
		String other = ((Text) obj).value;
		return value == null ? other == null : value.equals(other);
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}

/*
 * Replacements happen in place in one StringBuilder, and calls can be chained because replaceAll
 * returns this.
 */
package cn.alvarex.helper;

/**
 * A StringBuilder that replaces every occurrence of a literal key (no regular expression).
 */
public class ExtStringBuilder {
	private final StringBuilder sb;

	public ExtStringBuilder(String s) {
		sb = new StringBuilder(s);
	}

	/** A null value replaces the key with nothing. */
	public ExtStringBuilder replaceAll(String key, String value) {
		String v = value == null ? "" : value;
		int i = sb.indexOf(key);
		while (i >= 0) {
			sb.replace(i, i + key.length(), v);
			// Searching again from the end of the inserted value keeps a value that contains the
			// key from being replaced again: replacing "a" with "aa" in "a" gives "aa", with no
			// endless growth.
			i = sb.indexOf(key, i + v.length());
		}
		return this;
	}

	public ExtStringBuilder replaceAll(String key, int value) {
		return replaceAll(key, String.valueOf(value));
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}

/*
 * Serializable cookie bean whose identity is the case-insensitive triple of name, domain and path.
 * Value, maxAge, secure and httpOnly play no part in equals or hashCode, so two cookies that
 * differ only in value count as one in a HashSet or as a map key. maxAge starts at -1, the same
 * default java.net.HttpCookie uses.
 */
package com.soso.plugin.bo;

import java.io.Serializable;

/**
 * A cookie as plugins and the crawl request see it (converted from java.net.HttpCookie by CookieUtil).
 * Two cookies are equal when name, domain and path are equal, as with HttpCookie.
 */
public class HttpCookieBo implements Serializable {

	/**
	 * An explicit UID lets Java serialization read streams written before fields were added; the
	 * new fields take their defaults.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private String domain;
	private String path;
	private long maxAge = -1;
	private boolean secure;
	private boolean httpOnly;

	public HttpCookieBo() {
	}

	public HttpCookieBo(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(long maxAge) {
		this.maxAge = maxAge;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean isHttpOnly() {
		return httpOnly;
	}

	public void setHttpOnly(boolean httpOnly) {
		this.httpOnly = httpOnly;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof HttpCookieBo)) {
			return false;
		}
		HttpCookieBo other = (HttpCookieBo) obj;
		return same(name, other.name) && same(domain, other.domain) && same(path, other.path);
	}

	/**
	 * A null matches only another null; any other pair is compared with equalsIgnoreCase, so "SID"
	 * and "sid" match.
	 */
	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	@Override
	public int hashCode() {
		// Each part is lower-cased before hashing, so values that equalsIgnoreCase treats as equal
		// also hash equal, as the equals/hashCode contract requires.
		int h = name == null ? 0 : name.toLowerCase().hashCode();
		h = 31 * h + (domain == null ? 0 : domain.toLowerCase().hashCode());
		return 31 * h + (path == null ? 0 : path.toLowerCase().hashCode());
	}

	@Override
	public String toString() {
		// A null value prints as empty, so a cookie named "sid" with no value shows as "sid=".
		return name + "=" + (value == null ? "" : value);
	}
}

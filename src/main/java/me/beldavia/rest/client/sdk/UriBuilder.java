/*
 * Collects a base URI, a path, and query parameters kept in insertion order. These are rendered as
 * a bare URI, a URI with a query string, or the encoded parameter string that
 * RequestEntityImplString sends as a body. Parameters are kept as a list, not a map, so a repeated
 * name is sent once for every time it was added.
 */
package me.beldavia.rest.client.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Base URI, appended path and ordered query parameters of one request.
 */
public class UriBuilder {

	private final URI baseUri;
	private final StringBuilder path = new StringBuilder();
	private final List<String[]> params = new ArrayList<String[]>();

	public UriBuilder(URI baseUri) {
		this.baseUri = baseUri;
	}

	public URI getBaseUri() {
		return baseUri;
	}

	public UriBuilder path(String segment) {
		if (segment != null) {
			// Adds a slash only when neither side has one; for example, path("a") then path("b")
			// gives "a/b", and "a" then "/b" also gives "a/b".
			if (path.length() > 0 && path.charAt(path.length() - 1) != '/' && !segment.startsWith("/")) {
				path.append('/');
			}
			path.append(segment);
		}
		return this;
	}

	/**
	 * A null value is sent as an empty string.
	 */
	public UriBuilder addQuery(String name, Object value) {
		params.add(new String[] { name, value == null ? "" : value.toString() });
		return this;
	}

	public URI build() {
		return URI.create(baseString());
	}

	public URI buildIncludeParams() {
		String query = assambleParams();
		// The '?' is added only when at least one parameter exists.
		return URI.create(query.length() == 0 ? baseString() : baseString() + "?" + query);
	}

	/**
	 * The parameters form-encoded in UTF-8, as "a=1&b=x+y".
	 */
	public String assambleParams() {
		StringBuilder sb = new StringBuilder();
		try {
			for (String[] p : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Names and values are both form-encoded; for example, ("q", "a b") becomes
				// "q=a+b".
				sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private String baseString() {
		String base = baseUri == null ? "" : baseUri.toString();
		String p = path.toString();
		// Removes one slash at the join, or adds one that is missing. For example, base "api/"
		// with path "/v1" gives "api/v1", base "api" with "v1" gives "api/v1", and an empty base
		// keeps the path as it is.
		if (base.endsWith("/") && p.startsWith("/")) {
			p = p.substring(1);
		} else if (base.length() > 0 && !base.endsWith("/") && p.length() > 0 && !p.startsWith("/")) {
			p = "/" + p;
		}
		return base + p;
	}
}

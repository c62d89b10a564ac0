/*
 * Holds the request state shared by concrete clients: a header map filled by fluent setters and a
 * UriBuilder made from the base URI. Single-valued headers are replaced through putSingle, while
 * accept, language, encoding, cookie and custom headers append through addNoDuplicateValue, so
 * repeated calls accumulate without duplicates. Every setter returns this for chaining, and
 * subclasses produce the result in getResponse.
 */
package me.beldavia.rest.client.sdk;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.cookie.Cookie;

public abstract class AbstractClient implements IClient {

	MultivaluedMap<String, String> headers = new MetadataMap<String, String>();
	UriBuilder uriBuilder;

	protected AbstractClient(URI baseUri) {
		uriBuilder = new UriBuilder(baseUri);
	}

	@Override
	public IClient type(MediaType ct) {
		return type(ct.getTypeName());
	}

	@Override
	public IClient type(String type) {
		headers.putSingle("Content-Type", type);
		return this;
	}

	@Override
	public IClient accept(MediaType... types) {
		for (MediaType type : types) {
			headers.addNoDuplicateValue("Accept", type.getTypeName());
		}
		return this;
	}

	@Override
	public IClient accept(String... types) {
		for (String type : types) {
			headers.addNoDuplicateValue("Accept", type);
		}
		return this;
	}

	@Override
	public IClient language(String language) {
		headers.putSingle("Content-Language", language);
		return this;
	}

	@Override
	public IClient acceptLanguage(String... languages) {
		for (String s : languages) {
			headers.addNoDuplicateValue("Accept-Language", s);
		}
		return this;
	}

	@Override
	public IClient encoding(String encoding) {
		headers.putSingle("Content-Encoding", encoding);
		return this;
	}

	@Override
	public IClient acceptEncoding(String... encodings) {
		for (String s : encodings) {
			headers.addNoDuplicateValue("Accept-Encoding", s);
		}
		return this;
	}

	@Override
	public IClient match(String tag, boolean ifNot) {
		// ifNot true sends If-None-Match and false sends If-Match; either replaces any earlier
		// value under that name.
		String s = ifNot ? "If-None-Match" : "If-Match";
		headers.putSingle(s, tag);
		return this;
	}
	
	@Override
	public IClient modified(Date date, boolean ifNot) {
		SimpleDateFormat dateFormat = Utils.getHttpDateFormat();
		// Here ifNot picks If-Unmodified-Since, otherwise If-Modified-Since, with the date written
		// in the HTTP date format from Utils.
		String s = ifNot ? "If-Unmodified-Since" : "If-Modified-Since";
		headers.putSingle(s, dateFormat.format(date));
		return this;
	}

	@Override
	public IClient cookie(Cookie cookie) {
		headers.addNoDuplicateValue("Cookie", cookie.getName() + "=" + cookie.getValue());
		return this;
	}

	@Override
	public IClient header(String name, Object... values) {

		// A null array is rejected; each element is stored as its toString, so a null element
		// throws NullPointerException.
		if (values == null)
			throw new IllegalArgumentException();

		for (Object o : values) {
			headers.addNoDuplicateValue(name, o.toString());
		}
		return this;
	}

	@Override
	public IClient headers(MultivaluedMap<String, String> map) {

		// putAll swaps in the given lists whole for matching keys instead of merging their values.
		headers.putAll(map);
		return this;
	}
	
	@Override
	public IClient reset() {
		headers.clear();
		return this;
	}

	@Override
	public abstract Response getResponse();
	
	@Override
	public MultivaluedMap<String, String> getHeaders() {
		
		// Returns the live map, so changes made by the caller carry into later requests until
		// reset.
		return headers;
	}
	
	@Override
	public URI getBaseURI() {
		
		return uriBuilder.getBaseUri();
	}

	@Override
	public URI getCurrentURI() {
		
		return uriBuilder.build();
	}
}

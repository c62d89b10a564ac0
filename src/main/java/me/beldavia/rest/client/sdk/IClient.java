/*
 * Declares the fluent request-building client: header setters return the client for chaining,
 * getResponse produces the result, and getters expose the headers and the base and current URIs.
 * In AbstractClient, ifNot on match and modified selects the negated conditional header.
 */
package me.beldavia.rest.client.sdk;

import java.net.URI;
import java.util.Date;

import org.apache.http.cookie.Cookie;

public interface IClient {
	
	public IClient type(MediaType ct);
	public IClient type(String ct);
	
	public IClient accept(MediaType... types);
	public IClient accept(String... types);
	
	public IClient language(String language);
	public IClient acceptLanguage(String... languages);
	
	public IClient encoding(String encoding);
	public IClient acceptEncoding(String... encodings);

	public IClient match(String tag, boolean ifNot);
	public IClient modified(Date date, boolean ifNot);
	
	public IClient cookie(Cookie cookie);
	
	public IClient header(String name, Object... values);
	public IClient headers(MultivaluedMap<String, String> headers);
	
	public IClient reset();
	
	public Response getResponse();
	
	public MultivaluedMap<String, String> getHeaders();
	public URI getBaseURI();
	public URI getCurrentURI();
}

package me.beldavia.rest.client.sdk;

import org.apache.http.HttpEntity;

/**
 * Makes the body of a POST or PUT from the request's URI builder and headers.
 */
public interface RequestEntity {
	public HttpEntity get(UriBuilder uriBuilder, MultivaluedMap<String, String> headers);
}

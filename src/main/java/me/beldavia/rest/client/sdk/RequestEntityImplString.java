package me.beldavia.rest.client.sdk;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * Sends the query parameters as the body, form-encoded, with the client's Content-Type.
 */
public class RequestEntityImplString implements RequestEntity {

	@Override
	public HttpEntity get(UriBuilder uriBuilder, MultivaluedMap<String, String> headers) {
		StringEntity entity = new StringEntity(uriBuilder.assambleParams(), "UTF-8");
		String type = headers == null ? null : headers.getFirst("Content-Type");
		entity.setContentType(type == null ? MediaType.APPLICATION_FORM_URLENCODED.getTypeName() : type);
		return entity;
	}
}

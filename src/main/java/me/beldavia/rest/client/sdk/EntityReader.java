package me.beldavia.rest.client.sdk;

import org.apache.http.HttpEntity;

/**
 * Turns a response body into the entity type T.
 */
public abstract class EntityReader<T> {

	/**
	 * The raw body of the last read, kept when RESTClient.DEBUG is set.
	 */
	protected String debug;

	public abstract T read(HttpEntity entity);

	public String getDebug() {
		return debug;
	}
}

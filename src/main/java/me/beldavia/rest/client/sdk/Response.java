package me.beldavia.rest.client.sdk;

/**
 * Outcome of one request: the HTTP status, or a negative error code when none was received.
 */
public interface Response {
	public int getHttpStatus();
	public int getErrorCode();
	public Object getEntity();
	public String getHeader(String name);
	public String getDebug();
}

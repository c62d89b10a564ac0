/*
 * Mutable Response whose setters hold the status, error code, parsed entity, debug text and
 * headers of one request. Headers are kept in a MetadataMap under the exact names passed to
 * setHeader, so one name can hold several values.
 */
package me.beldavia.rest.client.sdk;

public class ResponseImpl implements Response {

	private int httpStatus;
	private int errorCode;
	private Object entity;
	private String debug;
	private final MultivaluedMap<String, String> headers = new MetadataMap<String, String>();

	public int getHttpStatus() { return httpStatus; }
	public void setHttpStatus(int httpStatus) { this.httpStatus = httpStatus; }
	public int getErrorCode() { return errorCode; }
	public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
	public Object getEntity() { return entity; }
	public void setEntity(Object entity) { this.entity = entity; }
	public String getDebug() { return debug; }
	public void setDebug(String debug) { this.debug = debug; }

	/**
	 * Matching ignores case and returns the first value of the first matching key in insertion
	 * order; for example, "content-type" finds "Content-Type".
	 */
	public String getHeader(String name) {
		for (String key : headers.keySet()) {
			if (key.equalsIgnoreCase(name)) {
				return headers.getFirst(key);
			}
		}
		return null;
	}

	public void setHeader(String name, String value) {
		headers.add(name, value);
	}
}

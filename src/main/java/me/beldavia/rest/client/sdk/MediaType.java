/*
 * Wraps a content-type string, with a few predefined constants; the protected constructor lets
 * subclasses add further types.
 */
package me.beldavia.rest.client.sdk;

public class MediaType {

	public static final MediaType TEXT_JSON = new MediaType("text/json");
	public static final MediaType TEXT_XML = new MediaType("text/xml");
	public static final MediaType TEXT_HTML = new MediaType("text/html");
	public static final MediaType APPLICATION_FORM_URLENCODED = new MediaType("application/x-www-form-urlencoded");
	public static final MediaType APPLICATION_PROTOBUF = new MediaType("application/protobuf");
	
	private String type;
	
	protected MediaType(String type) {
		this.type = type;
	}
	
	public String getTypeName() {
		return type;
	}
	
	@Override
	public String toString() {
		return type;
	}
	
	/**
	 * This overloads rather than overrides Object.equals, comparing the name to a string while
	 * ignoring case, so "TEXT/JSON" matches TEXT_JSON.
	 */
	public boolean equals(String t) {
		return type.equalsIgnoreCase(t);
	}
}

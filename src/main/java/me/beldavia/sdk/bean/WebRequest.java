package me.beldavia.sdk.bean;

import me.beldavia.sdk.ArgumentsMap;

/**
 * A request queued until login completes: its URL, arguments and request type (0 web page, 1 purchase, 2 login check).
 */
public class WebRequest {

	private String url;
	private ArgumentsMap args;
	private int requestType;

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public ArgumentsMap getArgs() { return args; }
	public void setArgs(ArgumentsMap args) { this.args = args; }
	public int getRequestType() { return requestType; }
	public void setRequestType(int requestType) { this.requestType = requestType; }
}

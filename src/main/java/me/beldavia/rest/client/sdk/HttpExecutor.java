/*
 * Sends one request per execute call with Apache HttpClient. A new client with fixed timeouts is
 * built, the method-specific request is assembled from the UriBuilder, headers and an optional
 * body source, and the reply's headers, body and status are copied into a ResponseImpl. Failures
 * are recorded as negative error codes instead of thrown, and the client's connection manager is
 * shut down after every call. GET, DELETE and OPTIONS carry query parameters in the URI, while
 * POST and PUT use the plain URI and may carry an entity.
 */
package me.beldavia.rest.client.sdk;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpExecutor {

	/**
	 * Connection timeout of 15000 ms and socket read timeout of 10000 ms, applied to every client
	 * from getHttpClient.
	 */
	public static final int TIMEOUT_CONNECTION = 15000;
	public static final int TIMEOUT_SOCKET = 10000; 
	
	public enum HTTP_METHOD {GET, POST, PUT, DELETE, OPTIONS}

	/**
	 * Holds the client of the latest execute call, which close shuts down.
	 */
	private DefaultHttpClient client;

	public Response execute(UriBuilder uriBuilder, HTTP_METHOD httpMethod
			,MultivaluedMap<String, String> headers
			,RequestEntity requestEntity
			,EntityReader<?> entityReader) {
		
		// A fresh client is needed per call because the finally block below shuts its connection
		// manager down.
		client = getHttpClient();
		
		HttpUriRequest request = getHttpRequest(uriBuilder, httpMethod, headers, requestEntity);
		
		ResponseImpl response = new ResponseImpl();
		
		HttpResponse httpRet = null;
		
		try {
			httpRet = client.execute(request);
			for (Header h : httpRet.getAllHeaders()) {
				response.setHeader(h.getName(), h.getValue());
			}
			HttpEntity entity = httpRet.getEntity();
			if (entity != null) {
				// The reader decides the body type, such as JSONObject or String; a response
				// without an entity leaves the entity and debug text unset.
				response.setEntity(entityReader.read(entity));
				response.setDebug(entityReader.getDebug());
			}
			
			// The status is set only when nothing threw before this line.
			int httpStatus = httpRet.getStatusLine().getStatusCode();
			response.setHttpStatus(httpStatus);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			response.setErrorCode(-100);
		} catch (IOException e) {
			e.printStackTrace();
			response.setErrorCode(-200);
		} catch (Exception e) {
			e.printStackTrace();
			response.setErrorCode(-300);
		} finally {
			try {
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	public DefaultHttpClient getHttpClient() {

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);  
		return new DefaultHttpClient(httpParameters);
	}

	public HttpUriRequest getHttpRequest(UriBuilder uriBuilder, HTTP_METHOD httpMethod
			,MultivaluedMap<String, String> headers
			,RequestEntity entityGenerator) {
		
		HttpUriRequest request = null;
		switch (httpMethod) {
		case GET:
			request = getRequest_GET(uriBuilder, headers);
			break;
		case POST:
			request = getRequest_POST(uriBuilder, headers, entityGenerator);
			break;
		case PUT:
			request = getRequest_PUT(uriBuilder, headers, entityGenerator);
			break;
		case DELETE:
			request = getRequest_DELETE(uriBuilder, headers);
			break;
		case OPTIONS:
			request = getRequest_OPTIONS(uriBuilder, headers);
			break;
		default:
			break;
		}
		
		return request;
	}
	
	public HttpUriRequest getRequest_GET(UriBuilder uriBuilder, MultivaluedMap<String, String> headers) {
		HttpGet get = new HttpGet(uriBuilder.buildIncludeParams());
		addToHeader(get, headers);
		return get;
	}

	public HttpUriRequest getRequest_POST(UriBuilder uriBuilder, MultivaluedMap<String, String> headers, RequestEntity requestEntity) {

		HttpPost post = new HttpPost(uriBuilder.build());
		
		addToHeader(post, headers);

		if (requestEntity != null) {
			// The body source receives the URI builder and headers; a null entity sends the POST
			// without a body.
			HttpEntity httpEntity = requestEntity.get(uriBuilder, headers);
			if (httpEntity!=null)
				post.setEntity(httpEntity);
		}
		return post;
	}
	
	public HttpUriRequest getRequest_PUT(UriBuilder uriBuilder, MultivaluedMap<String, String> headers, RequestEntity entityGenerator) {

		HttpPut put = new HttpPut(uriBuilder.build());

		addToHeader(put, headers);
		
		if (entityGenerator != null) {
			HttpEntity httpEntity = entityGenerator.get(uriBuilder, headers);
			if (httpEntity != null)
				put.setEntity(httpEntity);
		}
		return put;
	}

	public HttpUriRequest getRequest_DELETE(UriBuilder uriBuilder, MultivaluedMap<String, String> headers) {
		HttpDelete delete = new HttpDelete(uriBuilder.buildIncludeParams());
		addToHeader(delete, headers);
		return delete;
	}
	
	public HttpUriRequest getRequest_OPTIONS(UriBuilder uriBuilder, MultivaluedMap<String, String> headers) {
		HttpOptions opt = new HttpOptions(uriBuilder.buildIncludeParams());
		addToHeader(opt, headers);
		return opt;
	}
	
	private void addToHeader(HttpUriRequest request, MultivaluedMap<String, String> headers) {
		if (headers == null || headers.size() == 0)
			return;
		for (Map.Entry<String, List<String>> entry : headers.entrySet()){
			String k = entry.getKey();
			// Each value becomes its own header line: Accept with [text/json, text/xml] adds two
			// Accept headers.
			for (String v : entry.getValue()) {
				request.addHeader(k, v);
			}
		}
	}

	/**
	 * Shuts down the connection manager of the last created client; before the first execute there
	 * is nothing to close.
	 */
	public void close() {
		if (client != null) {
			try {
				ClientConnectionManager cMgr = client.getConnectionManager();
				if (cMgr!=null)
					cMgr.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

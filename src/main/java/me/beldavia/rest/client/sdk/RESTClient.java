package me.beldavia.rest.client.sdk;

import java.net.URI;

/**
 * The HTTP client: headers from AbstractClient, path and queries in the UriBuilder, executed by
 * HttpExecutor with the request entity and entity reader set here.
 */
public class RESTClient extends AbstractClient {

	/**
	 * When true, the entity readers keep the raw body, and the Response carries it as debug text.
	 */
	public static boolean DEBUG = false;

	private RequestEntity requestEntity;
	private EntityReader<?> entityReader = new EntityReaderImplString();

	protected RESTClient(URI baseUri) {
		super(baseUri);
	}

	public static RESTClient create(String url) {
		return new RESTClient(URI.create(url));
	}

	public RESTClient setRequestEntity(RequestEntity requestEntity) {
		this.requestEntity = requestEntity;
		return this;
	}

	public RESTClient setEntityReader(EntityReader<?> entityReader) {
		this.entityReader = entityReader;
		return this;
	}

	public RESTClient path(String path) {
		uriBuilder.path(path);
		return this;
	}

	public RESTClient query(String name, Object value) {
		uriBuilder.addQuery(name, value);
		return this;
	}

	public Response get() {
		return invoke(HttpExecutor.HTTP_METHOD.GET);
	}

	public Response post() {
		return invoke(HttpExecutor.HTTP_METHOD.POST);
	}

	@Override
	public Response getResponse() {
		return get();
	}

	private Response invoke(HttpExecutor.HTTP_METHOD method) {
		return new HttpExecutor().execute(uriBuilder, method, headers, requestEntity, entityReader);
	}
}

/*
 * Checks RESTClient request building without a device. Query pairs go into the form-encoded body
 * while the URI keeps only the path, a cookie becomes a Cookie header, and a failed connection
 * returns an error response rather than throwing.
 */
package me.beldavia.rest.client.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.http.HttpEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class RESTClientTest {

	@Test
	public void queriesBecomeTheFormBodyAndTheUriKeepsThePath() throws Exception {
		RESTClient client = RESTClient.create("https://host.example/");
		// Values are URL-encoded in the body. The space becomes +, the ampersand becomes %26, the
		// integer 2 is written as text, and the null value leaves nothing after none=.
		client.path("topupapi/userinfo/").query("oauth_token", "a b&c").query("page", 2).query("none", null);
		client.type(MediaType.APPLICATION_FORM_URLENCODED);

		assertEquals("https://host.example/topupapi/userinfo/", client.getCurrentURI().toString());
		HttpEntity body = new RequestEntityImplString().get(client.uriBuilder, client.getHeaders());
		assertEquals("oauth_token=a+b%26c&page=2&none=", EntityUtils.toString(body));
		assertEquals("application/x-www-form-urlencoded", body.getContentType().getValue());
		assertEquals("https://host.example/topupapi/userinfo/?oauth_token=a+b%26c&page=2&none=",
				client.uriBuilder.buildIncludeParams().toString());
	}

	@Test
	public void cookieGoesOutAsNameAndValue() {
		RESTClient client = RESTClient.create("https://host.example/");
		client.cookie(new BasicClientCookie("sid", "abc"));
		assertEquals("sid=abc", client.getHeaders().getFirst("Cookie"));
	}

	@Test
	public void unreachableServerGivesAnErrorCodeAndNoEntity() {
		RESTClient client = RESTClient.create("http://127.0.0.1:9/");
		client.setEntityReader(new EntityReaderImplJSON());
		Response res = client.path("x").query("a", 1).post();
		assertEquals(-200, res.getErrorCode());
		assertEquals(0, res.getHttpStatus());
		assertNull(res.getEntity());
	}
}

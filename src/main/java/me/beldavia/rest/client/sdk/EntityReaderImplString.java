/*
 * Reads an HTTP response body as a UTF-8 string, first wrapping it in a gzip decompressor when
 * Content-Encoding contains "gzip", and keeps the text as debug output when RESTClient.DEBUG is
 * set.
 */
package me.beldavia.rest.client.sdk;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.util.EntityUtils;

public class EntityReaderImplString extends EntityReader<String> {

	public EntityReaderImplString() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String read(HttpEntity entity) {

		Header encodingHead = entity.getContentEncoding();
		if (encodingHead != null && encodingHead.getValue() != null
				&& encodingHead.getValue().contains("gzip"))
			entity = new GzipDecompressingEntity(entity);

		try {
			String ret = EntityUtils.toString(entity, "UTF-8");
			if (RESTClient.DEBUG)
				debug = ret;

			return ret;
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A parse or I/O error is logged and yields null instead of throwing.
		return null;
	}
}

/*
 * Turns an HTTP response body into a JSONObject, unwrapping gzip when the Content-Encoding header
 * mentions it and reading the text as UTF-8.
 */
package me.beldavia.rest.client.sdk;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EntityReaderImplJSON extends EntityReader<JSONObject> {

	public EntityReaderImplJSON() {}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONObject read(HttpEntity entity) {
		
		Header encodingHead = entity.getContentEncoding();
		if (encodingHead != null && encodingHead.getValue() !=null && encodingHead.getValue().contains("gzip"))
			entity = new GzipDecompressingEntity(entity);
		
		try {
			String ret = EntityUtils.toString(entity, "UTF-8");
			// In debug mode the raw text is kept in the inherited debug field.
			if (RESTClient.DEBUG)
				debug = ret;
			
			// Bodies under three characters give null: "{}" has two characters and is not parsed.
			if (ret!=null && ret.length() >= 3)
				return new JSONObject(ret);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Read and parse errors are only logged and also return null.
		return null;
	}
}

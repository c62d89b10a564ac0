package me.beldavia.rest.client.sdk;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

	/**
	 * RFC 1123 date format of HTTP headers, in GMT.
	 */
	public static SimpleDateFormat getHttpDateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}
}

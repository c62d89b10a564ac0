package me.beldavia.sdk;

import java.util.HashMap;

/**
 * Used to transfer parameters among activities and HTTP requests.
 */
public class ArgumentsMap extends HashMap<String, Object> {
	/**
	 * Fixed serial version, because instances travel as Serializable intent extras.
	 */
	private static final long serialVersionUID = 1L;
}

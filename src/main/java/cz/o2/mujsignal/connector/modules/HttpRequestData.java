package cz.o2.mujsignal.connector.modules;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of one HTTP request. {@link #toString()} is the whole request body, form-encoded as
 * key=value pairs joined by '&amp;'; a null value is sent empty.
 */
public class HttpRequestData extends LinkedHashMap<String, String> {

	/**
	 * Keys and values are URL-encoded as UTF-8, so an '&' or '=' inside them cannot split a pair.
	 * Pairs keep the map's insertion order.
	 */
	@Override
	public String toString() {
		StringBuilder body = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : entrySet()) {
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
				if (entry.getValue() != null) body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
		return body.toString();
	}
}

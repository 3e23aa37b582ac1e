/*
 * Parses RestfulClient responses as JSON. The base class reads the body as newline-joined text,
 * and parseResponse turns that text into a JSONObject, so callFunction returns the object
 * directly.
 */
package cz.o2.mujsignal.connector;

import android.content.Context;

import cz.o2.mujsignal.connector.modules.HttpRequestData;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonApiClient extends RestfulClient {
	
	public JsonApiClient(Context con) {
		super(con);
	}	
	
	@Override
	protected JSONObject parseResponse(Object raw) throws ResponseParseException {
		JSONObject out = null;
		
		try {
			// Malformed JSON becomes a ResponseParseException with the JSONException as its cause.
			out = new JSONObject((String) raw);
		} catch (JSONException e) {
			throw new ResponseParseException(e);
		}
		
		return out;
	}

	@Override
	protected HttpRequestData prepareData(HttpRequestData raw) {
		// Request data goes out unchanged.
		return raw;
	}

	@Override
	public JSONObject callFunction(String function, Method http_method, HttpRequestData data) throws ResponseParseException, MalformedURLException, IOException {
		return (JSONObject) super.callFunction(function, http_method, data);
	}
}

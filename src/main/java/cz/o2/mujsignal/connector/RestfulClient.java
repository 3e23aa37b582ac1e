/*
 * Runs one HTTP call over HttpURLConnection and hands the body to a subclass for parsing.
 * callFunction sets the order: the prepareData hook, then opening and configuring the connection,
 * setting the method, writing the body, capturing headers, reading the body and disconnecting, and
 * last parseResponse. Subclasses decide how the body is read and parsed by overriding readResponse
 * and parseResponse. The latest raw body and headers stay in fields that each call overwrites.
 */
package cz.o2.mujsignal.connector;

import android.content.Context;

import cz.o2.mujsignal.connector.modules.HttpRequestData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public abstract class RestfulClient {

	public enum Method {
		POST, GET
	}

	protected static final int MAX_REDIRECTS = 5;
	
	protected Context context;
	protected Map<String, List<String>> mResponseHeaders;
	/**
	 * Raw body of the latest call, replaced on each callFunction; getLastCallResponseRaw returns
	 * it.
	 */
	protected Object mResponse;
	
	public RestfulClient(Context con) {
		context = con;
	}
	
	public Object callFunction(String function, Method http_method, HttpRequestData data) throws ResponseParseException, MalformedURLException, IOException {
		
		// A null URL is reported as an IOException before any connection is opened.
		if (function == null) {
			throw new IOException("Missing url");
		}
		
		data = prepareData(data);
		
		URL url = new URL(function);
		HttpURLConnection httpClient = prepareConnection(url);
		
		if (http_method == Method.POST) {
			httpClient.setRequestMethod("POST");
		} else {
			httpClient.setRequestMethod("GET");
		}
		
		// With null data nothing is written, so the request carries no body.
		if (data != null) {
			writeData(httpClient, data);
		}
		
		mResponseHeaders = httpClient.getHeaderFields();
		mResponse = readResponse(httpClient);
		
		httpClient.disconnect();
		
		return parseResponse(mResponse);
	}
	
	public Object getLastCallResponseRaw() {
		return mResponse;
	}
	
	protected HttpURLConnection prepareConnection(URL url) throws IOException {

		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		// Reads time out after 10 s and connecting after 15 s; the connection itself follows
		// redirects.
		c.setReadTimeout(10000);
		c.setConnectTimeout(15000);
		c.setInstanceFollowRedirects(true);
		c.setDoInput(true);
		c.setDoOutput(true);

		return c;
	}

	protected Object readResponse(HttpURLConnection connection) throws IOException {
		
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String inputLine;
		StringBuilder response = new StringBuilder();
		while ((inputLine = in.readLine()) != null) {
			// Each line gets a trailing \n, so a body "a\r\nb" comes back as "a\nb\n".
			response.append(inputLine + "\n");
		}
		in.close();
		
		return response.toString();
	}

	protected static void writeData(HttpURLConnection connection, HttpRequestData data) throws IOException {
		
		String httpData = data.toString();
		// Streaming length is the byte count of the UTF-8 encoded body
		connection.setFixedLengthStreamingMode(httpData.getBytes("UTF-8").length);
		// The fixed length has to be set before the output stream is obtained, because
		// HttpURLConnection rejects it once connected.
		OutputStream stream = connection.getOutputStream();

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
		writer.write(httpData);
		writer.flush();
		writer.close();
		stream.close();
	}

	protected abstract Object parseResponse(Object raw) throws ResponseParseException;

	protected abstract HttpRequestData prepareData(HttpRequestData raw);

	/**
	 * This is an inner (non-static) class, so instances are created from within a client instance.
	 */
	public class ResponseParseException extends Exception {
		
		public ResponseParseException() {
		}

		public ResponseParseException(Throwable cause) {
			super(cause);
		}

		public ResponseParseException(String message) {
			super(message);
		}
	}
}

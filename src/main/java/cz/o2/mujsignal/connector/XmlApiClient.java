/*
 * Turns HTTP responses into DOM documents. readResponse hands back the connection's input stream
 * unread. parseResponse drains that stream line by line, logs the text and passes it to
 * parseDocument, which builds a Document with the factory set up in the constructor. Subclasses
 * that fetch the text themselves call parseDocument directly.
 */
package cz.o2.mujsignal.connector;

import android.content.Context;

import cz.o2.mujsignal.connector.modules.HttpRequestData;
import cz.o2.mujsignal.utils.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlApiClient extends RestfulClient {
	
	/**
	 * One factory per client; each parse takes a new DocumentBuilder from it.
	 */
	protected DocumentBuilderFactory xmlBuilderFactory;
	
	public XmlApiClient(Context con) {
		super(con);
		xmlBuilderFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities in received documents
		try {
			xmlBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
	}
	
	public Document callFunction(String function, Method http_method, HttpRequestData data) throws ResponseParseException, MalformedURLException, IOException {
		// The cast holds because parseResponse here returns only a Document or null.
		return (Document) super.callFunction(function, http_method, data);
	}
	
	@Override
	protected InputStream readResponse(HttpURLConnection connection) throws IOException {
		return connection.getInputStream();
	}
	
	protected Document parseResponse(Object input) throws ResponseParseException {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader((InputStream)input));
			StringBuilder total = new StringBuilder();
			
			for (String line; (line = r.readLine()) != null; ) {
			    // Lines are joined with no separator, so "<a>" and "<b/>" on two lines become
			    // "<a><b/>".
			    total.append(line);
			}
			
			LogUtil.w("Raw XML response: " + total.toString());
			return parseDocument(total.toString());
		} catch (IllegalArgumentException e) {
			// Only the cause of the IllegalArgumentException is kept, not the exception itself.
			throw new ResponseParseException(e.getCause());
		} catch (IOException e) {
			throw new ResponseParseException(e);
		}
	}
	
	protected Document parseDocument(String raw) throws ResponseParseException {
		Document doc = null;
		// A null string gives a null Document. Parse and configuration failures are printed and
		// also give null instead of throwing.
		if (raw != null) try {
			DocumentBuilder xmlBuilder = xmlBuilderFactory.newDocumentBuilder();
			doc = xmlBuilder.parse(new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXParseException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	@Override
	protected HttpRequestData prepareData(HttpRequestData raw) {
		return raw;
	}
}

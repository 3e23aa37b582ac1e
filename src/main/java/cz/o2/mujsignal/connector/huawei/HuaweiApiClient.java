/*
 * Talks to the gateway's XML web API with a hand-written HTTP GET on a plain socket. get builds
 * "/path", sends it through callFunction and turns an error document into an exception chosen by
 * its code. A missing session token triggers one getSession call and one retry. The session
 * fetched from SesTokInfo is kept in a field and adds token and cookie headers to later requests,
 * while callActionForValue reads one tag for simple lookups such as getVersion.
 */
package cz.o2.mujsignal.connector.huawei;

import android.content.Context;

import cz.o2.mujsignal.connector.RestfulClient;
import cz.o2.mujsignal.connector.XmlApiClient;
import cz.o2.mujsignal.connector.huawei.exception.HostUnreachableException;
import cz.o2.mujsignal.connector.huawei.exception.HuaweiApiExceptions;
import cz.o2.mujsignal.connector.huawei.model.HuaweiSession;
import cz.o2.mujsignal.connector.huawei.v1.HuaweiAPIv1Exceptions;
import cz.o2.mujsignal.connector.modules.HttpRequestData;
import cz.o2.mujsignal.connector.modules.XmlParser;
import cz.o2.mujsignal.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParserException;

public abstract class HuaweiApiClient extends XmlApiClient {
	
	public static final String VERSION_URL = "api/device/api-version";
	public static final String SESSION_TOKEN = "api/webserver/SesTokInfo";
	
	protected InetAddress gateway;
	/**
	 * getSession replaces this only when both the request and fromSessionResponse return without
	 * throwing.
	 */
	protected HuaweiSession session;
	
	public HuaweiApiClient(Context con, InetAddress gate) throws XmlPullParserException {
		super(con);
		setGateway(gate);
	}
	
	public void setGateway(InetAddress gate) {
		gateway = gate;
	}
	
	public abstract Boolean isLoggedIn() throws HostUnreachableException, HuaweiApiExceptions.PermissionDeniedException;

	public String getVersion() throws HostUnreachableException, HuaweiApiExceptions.PermissionDeniedException {
		return callActionForValue(VERSION_URL, "Version");
	}
	
	protected void getSession() {
		try {
			// retry is false, so a token error here cannot call getSession again and recurse;
			// every failure is printed and swallowed.
			Document doc = get(SESSION_TOKEN, false);
			session = HuaweiSession.fromSessionResponse(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Sends a raw HTTP GET over a socket to the gateway on port 80; any failure yields a null document
	public Document callFunction(String function, RestfulClient.Method http_method, HttpRequestData data) throws RestfulClient.ResponseParseException, MalformedURLException, IOException {
		// The method and data arguments are not used; every request is a GET with no body.
		String rawResponse = null;
		
		Socket s = new Socket();
		PrintWriter out = null;
		try {
        	LogUtil.w("Sending HTTP request: GET " + function + " HTTP/1.1");
        	
    		// Connecting gives up after 2000 ms.
    		s.connect(new InetSocketAddress(gateway.getHostAddress(), 80), 2000);
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream()));
        
            out.println("GET " + function + " HTTP/1.1");
            out.println("Host: " + gateway.getHostAddress());
            out.println("Accept: */*");
            if (session != null) {
            	LogUtil.w(String.valueOf(session));
            	// The token header is sent only when the session has a token, and the cookie only
            	// when it is non-null.
            	if (session.hasSessionToken())
            		out.println("__RequestVerificationToken: " + session.getSessionToken());
            	if (session.Cookie != null)
            		out.println("Cookie: " + session.Cookie);
            }
            out.println(""); //not a typo - HTTP RFC requires that an empty line is sent
            
            out.flush();
            // Closing the write side marks the request as complete before the response is read.
            s.shutdownOutput();
            
            rawResponse = parseHttpResponse(s.getInputStream());
            
            s.shutdownInput();
		} catch (Throwable e) {
		} finally {
			if (out != null) out.close();
			try { s.close(); } catch(IOException e){}
		}
		
		return parseDocument(rawResponse);
	}
	
	protected String parseHttpResponse(InputStream input) throws RestfulClient.ResponseParseException {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(input));
			StringBuilder total = new StringBuilder();
			
			boolean passedHeaders = false;
			// Header lines are dropped up to the first empty line, and the body lines after it are
			// joined without separators, so "HTTP/1.1 200 OK", "X: y", "", "<r>", "</r>" gives
			// "<r></r>".
			for (String line; (line = r.readLine()) != null; ) {
				if (passedHeaders) 
					total.append(line);
				if (line.equals(""))
					passedHeaders = true;
			}
			
			return total.toString();
		} catch (IllegalArgumentException e) {
			throw new RestfulClient.ResponseParseException(e.getCause());
		} catch (IOException e) {
			// A read error is printed and gives null, which parseDocument turns into a null
			// Document.
			e.printStackTrace();
		}
		
		return null;
	}
	
	protected String callActionForValue(String path, String value) throws HostUnreachableException, HuaweiApiExceptions.PermissionDeniedException {
		try {
			Document response = get(path);
			return XmlParser.getTagValue(response, value);
		} catch (XmlParser.TagNotFoundException e) {
			// A response without the requested tag is reported as the host being unreachable.
			throw new HostUnreachableException();
		}
	}
	
	protected Document get(String path) throws HostUnreachableException, HuaweiApiExceptions.PermissionDeniedException {
		return get(path, true);
	}
	
	protected Document get(String path, boolean retry) throws HostUnreachableException, HuaweiApiExceptions.PermissionDeniedException {
		Document xml = null;
		try {
			xml = callFunction("/" + path, RestfulClient.Method.GET, null);
			// A null document from callFunction makes this throw NullPointerException, which the
			// last catch reports as HostUnreachableException.
			if ("error".equals(xml.getDocumentElement().getTagName())) {
				LogUtil.w("Error response code: " + XmlParser.getTagValue(xml, "code"));
		        // The exception mapped from the code is thrown here, and the catch clauses below
		        // sort it by type.
		        throw HuaweiAPIv1Exceptions.getByErrorCode(XmlParser.getTagValue(xml, "code"));
			}
		} catch (HuaweiApiExceptions.NeedsSessionTokenException e) {
			if (retry) {
				getSession();
				// The retry passes false, so a second token error becomes
				// PermissionDeniedException.
				xml = get(path, false);
			} else {
				throw new HuaweiApiExceptions.PermissionDeniedException();
			}
		} catch (HuaweiApiExceptions.NeedsAuthTokenException e) {
			throw new HuaweiApiExceptions.PermissionDeniedException();
		} catch (HuaweiApiExceptions.GeneralApiException e) {
			// General API errors are not raised; the caller gets null.
			xml = null;
		} catch (RestfulClient.ResponseParseException e) {
			throw new HostUnreachableException(e);
		} catch (Exception e) {
			throw new HostUnreachableException(e);
		}
		return xml;
	}
}

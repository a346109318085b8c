package com.ws.wbem.jserver.embed;

/**
 * The headers of an HTTP response, over those of the JDK's HTTP server.
 */
public class Headers {

	private final com.sun.net.httpserver.Headers mHeaders;

	public Headers(final com.sun.net.httpserver.Headers headers) {
		mHeaders = headers;
	}

	public void addHeader(final String name, final String value) {
		// add appends the value and keeps earlier values of that name.
		mHeaders.add(name, value);
	}
}

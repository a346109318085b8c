package com.ws.wbem.jserver.embed;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One HTTP request and its response, over an exchange of the JDK's HTTP server.
 */
public class HttpConnection {

	private final HttpExchange mExchange;

	public HttpConnection(final HttpExchange exchange) {
		mExchange = exchange;
	}

	public OutputStream getResponseBody() {
		return mExchange.getResponseBody();
	}

	public Headers getResponseHeaders() {
		// Each call wraps the same exchange headers, so additions through any wrapper go into one
		// response. They must be made before sendResponseHeaders.
		return new Headers(mExchange.getResponseHeaders());
	}

	/**
	 * @param length the body's length: 0 sends it chunked, -1 sends none.
	 */
	public void sendResponseHeaders(final int status, final long length) throws IOException {
		mExchange.sendResponseHeaders(status, length);
	}
}

// Stand-in of a CIM-XML indication listener, the receiving end of a CIM_ListenerDestinationCIMXML: it prints each
// request that it gets, headers and body, and answers 200. It serves HTTPS with javax.net.ssl.keyStore when that is set.
package com.ws.wbem.listener;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

public class CIMXMLListener {

	public static void main(final String[] args) throws Exception {
		final InetSocketAddress address = new InetSocketAddress(Integer.parseInt(args[0]));
		final HttpServer server;
		if (null == System.getProperty("javax.net.ssl.keyStore")) {
			server = HttpServer.create(address, 0);
		} else {
			final HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			server = https;
		}
		server.createContext("/", exchange -> {
			final StringBuilder sb = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
			exchange.getRequestHeaders().forEach((name, values) -> sb.append(name).append(": ").append(String.join(", ", values)).append('\n'));
			System.out.println(sb.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).append('\n'));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Listening for CIM-XML indications on port " + args[0]);
	}
}

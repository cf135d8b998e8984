package com.peldavo.nplayer.shadows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for a UPnP/DLNA media renderer on the network (a TV or speaker, which is a device): it
 * publishes its device description on 127.0.0.1, which the UPnP stand-ins (ShadowUPnPScanner,
 * ShadowUPnPDevice, ShadowUPnPControlPoint) find, read and control.
 */
final class StubRenderer {

	static final String UDN = "uuid:7c1e0b6a-stub-renderer-0001";
	static final String TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
	private static final String DESCRIPTION = "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
			+ "<device><deviceType>" + TYPE + "</deviceType><friendlyName>거실 TV</friendlyName><manufacturer>Stand-in</manufacturer>"
			+ "<modelDescription>미디어 렌더러</modelDescription><modelName>Renderer</modelName><modelNumber>1</modelNumber>"
			+ "<UDN>" + UDN + "</UDN></device></root>";
	private static HttpServer sServer;

	private StubRenderer() {}

	/** Starts the renderer once and returns the address of its device description. */
	static synchronized String descriptionUrl() throws IOException {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			sServer.createContext("/description.xml", exchange -> {
				byte[] body = DESCRIPTION.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			});
			sServer.start();
		}
		return "http://127.0.0.1:" + sServer.getAddress().getPort() + "/description.xml";
	}
}

/*
 * Serves fixed HTTP responses on the loopback interface for tests: the constructor binds a free
 * port, registers one handler per path and starts serving, and stop() shuts it down. The playlist
 * entries are built from base, so they point back at this server's /one.wav and /two.wav.
 * listRequests counts playlist fetches and is read from the test thread.
 */
package com.normeria.mpokorahitz;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A web host on 127.0.0.1 for the screen tests: an M3U list, audio files, a station's status
 * page and a slow file that is still downloading when a test cancels it.
 */
final class TestServer {
	final HttpServer server;
	final String base;
	final AtomicInteger listRequests = new AtomicInteger();

	TestServer(final String statusLine) throws IOException {
		// Port 0 lets the system pick a free port, and base reads that chosen port back, so base
		// can only be built after create.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/list.m3u", exchange -> {
			listRequests.incrementAndGet();
			reply(exchange, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:3,First Song\n" + base + "/one.wav\n#EXTINF:3,Second Song\n"
					+ base + "/two.wav\n").getBytes());
		});
		server.createContext("/one.wav", exchange -> reply(exchange, "audio/wav", new byte[] {1, 2, 3, 4}));
		server.createContext("/two.wav", exchange -> reply(exchange, "audio/wav", new byte[] {5, 6, 7, 8}));
		server.createContext("/7.html", exchange -> reply(exchange, "text/html", ("<html><body>" + statusLine + "</body></html>").getBytes()));
		server.createContext("/slow.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// A length of 0 sends the body chunked; 600 writes of 1024 bytes, 50 ms apart, take
			// about 30 seconds, long enough for a test to cancel midway.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 600; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
				// The client went away.
			}
		});
		server.start();
	}

	private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	void stop() {
		server.stop(0);
	}
}

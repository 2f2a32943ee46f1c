// Stand-in for the web host and the internet radio station that the shipped playlists name
// (http://localhost:8765/...). It serves the files of its own folder (playlist.m3u, song.wav,
// song2.wav), streams song.wav in a loop to each listener of /live, and answers the SHOUTcast
// status page /7.html from its open /live connections.
// Run from anywhere: java stubs/station/Station.java [port]   (port 8765 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Station {
	static final String LIVE_FILE = "song.wav";
	static final int MAX_LISTENERS = 32;

	static Path folder;
	static byte[] liveBytes;
	static int current;
	static int peak;
	static final Set<String> listeners = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		folder = Path.of(Station.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		liveBytes = Files.readAllBytes(folder.resolve(LIVE_FILE));
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", Station::serveFile);
		server.createContext("/live", Station::streamLive);
		server.createContext("/7.html", Station::status);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Station on http://localhost:" + port + "/ serving " + folder);
	}

	static void serveFile(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		Path file = folder.resolve(name);
		if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = name.endsWith(".m3u") ? "audio/x-mpegurl" : name.endsWith(".wav") ? "audio/wav" : "text/plain";
		send(exchange, 200, type, Files.readAllBytes(file));
	}

	/** Sends the live file over and over, at its own byte rate, until the listener goes. */
	static void streamLive(HttpExchange exchange) throws IOException {
		synchronized (Station.class) {
			current++;
			peak = Math.max(peak, current);
		}
		listeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		int chunk = Math.max(byteRate() / 10, 1);
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.sendResponseHeaders(200, 0);
			while (true) {
				for (int offset = 0; offset < liveBytes.length; offset += chunk) {
					out.write(liveBytes, offset, Math.min(chunk, liveBytes.length - offset));
					out.flush();
					Thread.sleep(100);
				}
			}
		} catch (IOException | InterruptedException gone) {
			// The listener disconnected.
		} finally {
			synchronized (Station.class) {
				current--;
			}
		}
	}

	/** current,status,peak,max,unique,bitrate,title */
	static void status(HttpExchange exchange) throws IOException {
		String line;
		synchronized (Station.class) {
			line = current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + ","
					+ byteRate() * 8 / 1000 + "," + liveTitle();
		}
		send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** The WAV header's bytes per second. */
	static int byteRate() {
		return ByteBuffer.wrap(liveBytes, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** The #EXTINF title that playlist.m3u gives the live file. */
	static String liveTitle() throws IOException {
		List<String> lines = Files.readAllLines(folder.resolve("playlist.m3u"));
		for (int i = 1; i < lines.size(); i++) {
			if (lines.get(i).trim().endsWith("/" + LIVE_FILE) && lines.get(i - 1).startsWith("#EXTINF:")) {
				return lines.get(i - 1).substring(lines.get(i - 1).indexOf(',') + 1).trim();
			}
		}
		return LIVE_FILE;
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

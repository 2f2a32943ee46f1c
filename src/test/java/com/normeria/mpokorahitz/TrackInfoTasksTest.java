/*
 * Runs each loading task the way a screen would, under Robolectric, and checks what it hands on.
 * Assets and streams take their tags from the shadow metadata retriever, and station status lines
 * come from a loopback HTTP server. The TrackInfoCallback and the TrackLoadListener both append to
 * one received list. run() polls that list while idling the main looper, and assertions then read
 * it in arrival order. startStation keeps its server in station so the @After method can stop it.
 */
package com.normeria.mpokorahitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	/** What the tasks hand on, in order, as the screens' listeners receive it. */
	private final List<Object> received = new ArrayList<>();

	/**
	 * Adds null as well, which is how streamTheDeviceCannotReadGivesNull sees a failed read.
	 */
	private final TrackInfoCallback callback = info -> received.add(info);

	private final MetadataFetchTask.TrackLoadListener listener = new MetadataFetchTask.TrackLoadListener() {
		@Override
		public void onTrackLoaded(TrackMetadata metadata) {
			received.add(metadata);
		}

		@Override
		public void onLoadError(String url, int code) {
			// Errors are kept as "url code" strings, so a test can compare one value such as url +
			// " -1".
			received.add(url + " " + code);
		}
	};

	private HttpServer station;

	/**
	 * Set on the server's handler thread when /7.html is requested; read only after run() returns.
	 */
	private String userAgent;

	@After
	public void stopStation() {
		// Null in tests that never call startStation.
		if (station != null) {
			station.stop(0);
		}
	}

	@Test
	public void assetTaskHandsOnTheTagsTheDeviceReads() throws Exception {
		// The shadow returns tags registered for a matching data source, so the source is built
		// from this descriptor's own offset and length.
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio616419_1.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		run(new AssetLoadTask(callback), afd);

		TrackInfo info = (TrackInfo)received.get(0);
		assertEquals("The Artist", info.artist);
		assertEquals("The Album", info.album);
		assertEquals("1999", info.year);
	}

	@Test
	public void assetWithoutTagsGivesEmptyFields() throws Exception {
		run(new AssetLoadTask(callback), RuntimeEnvironment.getApplication().getAssets().openFd("audio616419_2.wav"));

		TrackInfo info = (TrackInfo)received.get(0);
		// The concatenation is empty only when all four fields are empty strings; a null field
		// would add "null" and fail.
		assertEquals("", info.title + info.artist + info.album + info.year);
	}

	@Test
	public void streamTaskHandsOnTheTagsTheDeviceReads() throws Exception {
		String url = "http://127.0.0.1:9/song.wav";
		// The shadow looks up tags by this URL string.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");

		run(new StreamLoadTask(callback), url);

		TrackInfo info = (TrackInfo)received.get(0);
		assertEquals("Song", info.title);
		assertEquals("Singer", info.artist);
		// No year was registered, and the expected value is an empty string rather than null.
		assertEquals("", info.year);
	}

	@Test
	public void streamTheDeviceCannotReadGivesNull() throws Exception {
		String url = "http://127.0.0.1:9/broken.wav";
		// Registers a failure for this URL, so the retriever throws instead of returning tags.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());

		run(new StreamLoadTask(callback), url);

		// Exactly one entry, and it is null: a failed read is not followed by anything else.
		assertEquals(1, received.size());
		assertNull(received.get(0));
	}

	@Test
	public void stationStatusPageGivesItsListenersAndSong() throws Exception {
		// The fields are in the order current, status, peak, max, unique, bitrate, title, so
		// 3,1,7,32,2,128 map to the six counts asserted below.
		String url = startStation("<html><body>3,1,7,32,2,128,Band - Song</body></html>");

		run(new MetadataFetchTask(listener), url);

		assertEquals(1, received.size());
		TrackMetadata metadata = (TrackMetadata)received.get(0);
		assertEquals(3, metadata.currentListeners);
		assertEquals(1, metadata.online);
		assertEquals(7, metadata.peakListeners);
		assertEquals(32, metadata.maxListeners);
		assertEquals(2, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Band - Song", metadata.getStreamTitle());
		// userAgent is filled in only by the /7.html handler, so this also shows that the task
		// reached the status page from the /live URL.
		assertTrue(userAgent.startsWith("Mozilla/"));
	}

	@Test
	public void pageThatIsNoStatusLineIsErrorMinusOneThenEmpty() throws Exception {
		String url = startStation("<html><body><h1>Welcome</h1></body></html>");

		run(new MetadataFetchTask(listener), url);

		assertEquals(url + " -1", received.get(0));
		// assertSame checks that the shared empty instance follows the error, not just an equal
		// copy.
		assertSame(TrackMetadata.empty(), received.get(1));
	}

	@Test
	public void closedPortIsErrorMinusThreeThenEmpty() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once leaves a port that nothing listens on, so
		// the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/live";

		run(new MetadataFetchTask(listener), url);

		assertEquals(url + " -3", received.get(0));
		assertSame(TrackMetadata.empty(), received.get(1));
	}

	@Test
	public void statusLineRules() {
		// Everything after the sixth comma is the title, commas included, and the tag matches
		// case-insensitively.
		TrackMetadata commas = MetadataFetchTask.parse("<BODY>1,1,1,10,1,64,Me, Myself, I</BODY>");
		assertEquals("Me, Myself, I", commas.getStreamTitle());
		assertEquals("", MetadataFetchTask.parse("<body>0,0,0,10,0,64</body>").getStreamTitle());
		// Five fields, a non-numeric field, or no body tag each give null.
		assertNull(MetadataFetchTask.parse("<body>0,0,0,10,0</body>"));
		assertNull(MetadataFetchTask.parse("<body>0,on,0,10,0,64,Song</body>"));
		assertNull(MetadataFetchTask.parse("0,1,0,10,0,64,Song"));
	}

	/** A station on this machine whose status page is the given text; returns its stream URL. */
	private String startStation(String page) throws Exception {
		station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		station.createContext("/7.html", exchange -> {
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		station.start();
		// Only /7.html is served, yet the stream URL on the same host and port is what the task
		// receives.
		return "http://127.0.0.1:" + station.getAddress().getPort() + "/live";
	}

	/** Starts the task as a screen does and waits until its result reaches the main thread. */
	@SafeVarargs
	private final <P> void run(AsyncTask<P, ?, ?> task, P... params) throws InterruptedException {
		// Runs the background work on the AsyncTask executor; results come back through the main
		// looper, which only advances when idled here.
		task.execute(params);
		long deadline = System.currentTimeMillis() + 10000;
		// Stops at the first received item or after 10 seconds; a timeout does not fail here, but
		// a later get(0) would then throw.
		while (received.isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// A last idle delivers anything posted after the first item, such as the empty metadata
		// that follows an error.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

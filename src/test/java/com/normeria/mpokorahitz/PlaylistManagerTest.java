/*
 * Tests the playlist manager services of Audio616419, Audio616425 and Audio616430. Each is started
 * with action intents built from its prefix, and the outcome is read from its broadcasts, its
 * stored status and its static current playlist. Load tests write JSON files with a chosen
 * savedAtMillis. Expand tests run a local HTTP server that serves an M3U, which Manager30 reaches
 * by rewriting the shipped localhost:8765 addresses to that server's port. Two latches let a test
 * hold the M3U answer back, so that it can cancel an expand while the request is open.
 */
package com.normeria.mpokorahitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of the extras every manager reads; the next three are the action and broadcast
	 * prefixes of each screen's manager.
	 */
	private static final String PM = "com.normeria.mpokorahitz.PlaylistManager.extra.";
	private static final String P19 = "com.normeria.mpokorahitz.Audio616419.PlaylistManager.";
	private static final String P25 = "com.normeria.mpokorahitz.Audio616425.PlaylistManager.";
	private static final String P30 = "com.normeria.mpokorahitz.Audio616430.PlaylistManager.";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	/** Audio616430's manager with its shipped arrays pointed at the test's server instead of the station. */
	public static class Manager30 extends Audio616430_PlaylistManager {
		/**
		 * Static, because the framework builds the service; each test sets it, either to the
		 * server's port or to a closed port, before starting a manager.
		 */
		static int port;

		@Override
		public Resources getResources() {
			final Resources real = super.getResources();
			return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					String[] values = real.getStringArray(id);
					for (int i = 0; i < values.length; i++) {
						// Every shipped string that starts with the localhost:8765 address is sent
						// to the test server on the current port.
						values[i] = values[i].replace("http://localhost:8765/", "http://127.0.0.1:" + port + "/");
					}
					return values;
				}
			};
		}
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void serveM3u(final CountDownLatch arrived, final CountDownLatch release) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/playlist.m3u", exchange -> {
			// arrived tells the test the request has come in; release holds the answer back, and a
			// latch of count 0 answers at once.
			arrived.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return;
			}
			// One relative entry, song.wav, which is resolved against the playlist's address
			// (checked below), and one absolute entry.
			byte[] body = "#EXTM3U\n#EXTINF:2,Station Song\nsong.wav\n#EXTINF:2,Second Song\nhttp://127.0.0.1/song2.wav\n"
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		Manager30.port = server.getAddress().getPort();
	}

	private static Intent intent(String action, Class<?> manager, String filename) {
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), manager);
		return intent.putExtra(PM + "FILENAME", filename);
	}

	private static Intent expandIntent() {
		return intent(P30 + "action.EXPAND", Manager30.class, "Audio616430_playlist.json")
				.putExtra(PM + "FILES_RES_ID", R.array.Audio616430_track_files)
				.putExtra(PM + "TITLES_RES_ID", R.array.Audio616430_track_titles)
				.putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Audio616430_track_descriptions)
				.putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Audio616430_track_types)
				.putExtra(PM + "SAVE_AFTER_EXPANDING", true);
	}

	private void writeFile(String name, long savedAtMillis) throws Exception {
		try (OutputStream out = app.openFileOutput(name, 0)) {
			// A single asset track with repeat set to ALL_TRACKS, so a load can be seen to restore
			// both the tracks and the mode.
			out.write(("{\"savedAtMillis\":" + savedAtMillis + ",\"id\":\"Audio616419/list\",\"shuffleMode\":\"SEQUENTIAL\","
					+ "\"repeatMode\":\"ALL_TRACKS\",\"tracks\":[{\"uri\":\"audio616419_2.wav\",\"title\":\"High Tone\","
					+ "\"source\":\"ASSET\"}]}").getBytes(StandardCharsets.UTF_8));
		}
	}

	private static ServiceController<?> start(Class<? extends android.app.Service> manager, Intent intent) {
		return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
	}

	@Test
	public void loadReadsAFreshFileAndReportsStaleAndMissingOnes() throws Exception {
		Broadcasts broadcasts = new Broadcasts(P19 + "broadcast.PLAYLIST_LOADED", P19 + "broadcast.PLAYLIST_NOT_LOADED");
		writeFile("fresh.json", System.currentTimeMillis() - 1000);
		start(Audio616419_PlaylistManager.class, intent(P19 + "action.LOAD", Audio616419_PlaylistManager.class, "fresh.json")
				.putExtra(PM + "MAX_AGE_MILLISECS", 86400000L));
		Intent loaded = broadcasts.await(P19 + "broadcast.PLAYLIST_LOADED");
		assertEquals("Audio616419/list", loaded.getStringExtra(PM + "PLAYLIST_ID"));
		Playlist playlist = Audio616419_PlaylistManager.getCurrentPlaylist();
		assertEquals("High Tone", playlist.getItem(0).title);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals(PlaylistStatus.FRESH, Audio616419_PlaylistManager.readStatus(app));

		writeFile("stale.json", System.currentTimeMillis() - 2 * 86400000L);
		// Without a maximum age extra, a file saved two days ago is reported STALE.
		start(Audio616419_PlaylistManager.class, intent(P19 + "action.LOAD", Audio616419_PlaylistManager.class, "stale.json"));
		assertEquals("STALE", broadcasts.await(P19 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(PM + "STATUS"));
		assertEquals(PlaylistStatus.STALE, Audio616419_PlaylistManager.readStatus(app));

		start(Audio616419_PlaylistManager.class, intent(P19 + "action.LOAD", Audio616419_PlaylistManager.class, "none.json"));
		assertEquals("NOT_FOUND", broadcasts.await(P19 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(PM + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio616419_PlaylistManager.readStatus(app));
	}

	/** The age rule: a save time in the future is stale too, and a maximum age of 0 takes any age. */
	@Test
	public void loadJudgesAgeByTheMaximum() throws Exception {
		Broadcasts broadcasts = new Broadcasts(P19 + "broadcast.PLAYLIST_LOADED", P19 + "broadcast.PLAYLIST_NOT_LOADED");
		writeFile("future.json", System.currentTimeMillis() + 60000);
		start(Audio616419_PlaylistManager.class, intent(P19 + "action.LOAD", Audio616419_PlaylistManager.class, "future.json"));
		assertEquals("STALE", broadcasts.await(P19 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(PM + "STATUS"));

		// Saved 1000 ms after the epoch, yet the intent from createLoadIntent still loads it.
		writeFile("old.json", 1000);
		start(Audio616419_PlaylistManager.class, Audio616419_PlaylistManager.createLoadIntent(app, "old.json"));
		broadcasts.await(P19 + "broadcast.PLAYLIST_LOADED");
	}

	@Test
	public void expandReplacesTheM3uEntryByItsTracksAndSaves() throws Exception {
		serveM3u(new CountDownLatch(1), new CountDownLatch(0));
		Broadcasts broadcasts = new Broadcasts(P30 + "broadcast.PLAYLIST_EXPANDED", P30 + "broadcast.PLAYLIST_SAVED");
		// A list with only an id and a title; the track arrays in expandIntent give the entries
		// that are expanded.
		Playlist.Expander source = new Playlist.Expander("Audio616430/list", "Station");
		Audio616430_PlaylistManager.setCurrentPlaylist(source.build());
		start(Manager30.class, expandIntent());

		assertEquals("Audio616430/list", broadcasts.await(P30 + "broadcast.PLAYLIST_EXPANDED").getStringExtra(PM + "PLAYLIST_ID"));
		Playlist expanded = Audio616430_PlaylistManager.getCurrentPlaylist();
		// Three items: the two songs of the M3U in place of the playlist entry, then the live
		// station.
		assertEquals(3, expanded.size());
		assertEquals("http://127.0.0.1:" + Manager30.port + "/song.wav", expanded.getUri(0));
		assertEquals("Second Song", expanded.getItem(1).title);
		assertEquals(AudioItem.Source.URL, expanded.getItem(1).source);
		assertEquals(AudioItem.Source.LIVE, expanded.getItem(2).source);
		broadcasts.await(P30 + "broadcast.PLAYLIST_SAVED");
		Playlist.Loader loader = new Playlist.Loader();
		// SAVE_AFTER_EXPANDING makes the manager write the file, and reading it back also gives
		// three items.
		loader.readFile(app, "Audio616430_playlist.json");
		assertEquals(3, loader.getPlaylist(app).size());
	}

	@Test
	public void expandOfAnUnreachableM3uIsAnError() throws Exception {
		try (ServerSocket closed = new ServerSocket(0)) {
			// The socket closes on leaving the block, so the manager's request to this port fails.
			Manager30.port = closed.getLocalPort();
		}
		Broadcasts broadcasts = new Broadcasts(P30 + "broadcast.ERROR");
		Audio616430_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("Audio616430/list", "Station").build());
		start(Manager30.class, expandIntent());
		assertEquals("ERROR_EXPANDING", broadcasts.await(P30 + "broadcast.ERROR").getStringExtra(PM + "STATUS"));
	}

	@Test
	public void saveWritesTheCurrentListThatLoadReadsBack() throws Exception {
		Broadcasts broadcasts = new Broadcasts(P25 + "broadcast.PLAYLIST_SAVED", P25 + "broadcast.PLAYLIST_LOADED");
		Playlist.Expander expander = new Playlist.Expander(app);
		expander.id = "Audio616425/list";
		Playlist saved = expander.withTracks(app, R.array.Audio616425_track_files, R.array.Audio616425_track_titles,
				R.array.Audio616425_track_descriptions, R.array.Audio616425_track_types).build();
		Audio616425_PlaylistManager.setCurrentPlaylist(saved);
		start(Audio616425_PlaylistManager.class, intent(P25 + "action.SAVE", Audio616425_PlaylistManager.class, "list.json"));
		broadcasts.await(P25 + "broadcast.PLAYLIST_SAVED");

		Audio616425_PlaylistManager.setCurrentPlaylist(null);
		start(Audio616425_PlaylistManager.class, intent(P25 + "action.LOAD", Audio616425_PlaylistManager.class, "list.json"));
		broadcasts.await(P25 + "broadcast.PLAYLIST_LOADED");
		Playlist loaded = Audio616425_PlaylistManager.getCurrentPlaylist();
		// The loaded list must match the saved one in both its items and their order.
		assertEquals(true, loaded.isSamePlaylist(saved) && loaded.hasSameOrder(saved));
		assertEquals(saved.getItem(1).uri, loaded.getItem(1).uri);
	}

	/** An expand that comes after a cancel ends once, as cancelled; the save queued after it shows it is done. */
	@Test
	public void anExpandAfterACancelEndsOnceAsCancelled() throws Exception {
		Audio616419_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("Audio616419/list", "One").build());
		expandAfterCancel(Audio616419_PlaylistManager.class, P19);
		Audio616430_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("Audio616430/list", "Station").build());
		expandAfterCancel(Audio616430_PlaylistManager.class, P30);
	}

	private void expandAfterCancel(Class<? extends android.app.Service> manager, String prefix) throws Exception {
		Broadcasts errors = new Broadcasts(prefix + "broadcast.ERROR");
		Broadcasts saved = new Broadcasts(prefix + "broadcast.PLAYLIST_SAVED");
		// CANCEL, EXPAND and SAVE go to one service in that order; the SAVED broadcast shows that
		// the expand has already ended.
		ServiceController<?> controller = start(manager, intent(prefix + "action.CANCEL", manager, null));
		controller.withIntent(intent(prefix + "action.EXPAND", manager, null)).startCommand(0, 2);
		controller.withIntent(intent(prefix + "action.SAVE", manager, "list.json")).startCommand(0, 3);
		saved.await(prefix + "broadcast.PLAYLIST_SAVED");
		// Exactly one ERROR, and its status is CANCELLED_EXPANDING.
		assertEquals(1, errors.received.size());
		assertEquals("CANCELLED_EXPANDING", errors.received.get(0).getStringExtra(PM + "STATUS"));
	}

	@Test
	public void cancelStopsARunningExpand() throws Exception {
		CountDownLatch arrived = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		serveM3u(arrived, release);
		try {
			Broadcasts broadcasts = new Broadcasts(P30 + "broadcast.ERROR", P30 + "broadcast.PLAYLIST_EXPANDED");
			Audio616430_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("Audio616430/list", "Station").build());
			ServiceController<?> manager = start(Manager30.class, expandIntent());
			// Waits until the request has reached the server, so that the cancel meets an expand
			// that is running.
			arrived.await(10, TimeUnit.SECONDS);
			manager.withIntent(new Intent(P30 + "action.CANCEL", null, app, Manager30.class)).startCommand(0, 2);
			// The JVM's HTTP client may send the broken-off request again; its answer must not count.
			release.countDown();
			assertEquals("CANCELLED_EXPANDING", broadcasts.await(P30 + "broadcast.ERROR").getStringExtra(PM + "STATUS"));
			// await removed the ERROR, so an empty list means no PLAYLIST_EXPANDED came after it.
			assertEquals(0, broadcasts.received.size());
			// The current playlist still has no first item, so the expanded list never replaced
			// it.
			assertNull(Audio616430_PlaylistManager.getCurrentPlaylist().getItem(0));
		} finally {
			// Releases the held handler even when an assertion fails, so the server can stop.
			release.countDown();
		}
	}
}

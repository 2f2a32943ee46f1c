/*
 * Tests AudioCacheService against a local HttpServer that serves a 200,000-byte song, a slow copy
 * of it and an HTML page. The slow copy stalls after its first 1000 bytes until slowRelease is
 * counted down. Services are started through StartedServices with action intents such as DOWNLOAD,
 * DELETE, START, SAVE_CACHE and LOAD_CACHE. Each test runs until a broadcast or a cache state
 * appears, then checks items, files on disk, the foreground state and saved cache maps. Cache maps
 * are registered statically and outlive a test, so tearDown unregisters the three file names the
 * tests use.
 */
package com.normeria.mpokorahitz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of every extra the cache service reads, such as FROM_URI, AUTOPLAY and FILENAME.
	 */
	private static final String EXTRA = "com.normeria.mpokorahitz.extra.";

	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Filled so that byte i holds the low 8 bits of i (index 300 holds 44), so a file with bytes
	 * out of place fails the array compare.
	 */
	private final byte[] song = new byte[200_000];

	/** Holds the answer of /slow.wav after its first bytes until counted down. */
	private final CountDownLatch slowRelease = new CountDownLatch(1);

	private HttpServer server;

	private String base;

	private StartedServices services;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < song.length; i++) {
			song[i] = (byte) i;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached thread pool lets other requests be answered while a /slow.wav handler waits.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/song.wav", exchange -> answer(exchange, "audio/wav", song, false));
		server.createContext("/slow.wav", exchange -> answer(exchange, "audio/wav", song, true));
		server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes(), false));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		services = new StartedServices();
	}

	@After
	public void tearDown() {
		// Releases any stalled /slow.wav answer before the server stops, then stops the services
		// and unregisters the maps.
		slowRelease.countDown();
		services.stopAll();
		server.stop(0);
		for (String file : new String[] {CACHE_FILE, "other.dat", "Audio616419_cache.dat"}) {
			AudioCacheService.registerCacheMap(file, null);
		}
	}

	private void answer(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The header promises the full length, but only the first 1000 bytes are flushed. The
		// client therefore sees data and reaches DOWNLOADING before the stall, and after 10
		// seconds the answer goes on even without a release.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body, 0, 1000);
			out.flush();
			if (slow) {
				slowRelease.await(10, TimeUnit.SECONDS);
			}
			// Sends the remaining 199,000 bytes.
			out.write(body, 1000, body.length - 1000);
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	/** The intent a screen starts the cache service with when it is not bound to it. */
	private Intent cacheIntent(String action, String uri) {
		// The intent's component is AudioCacheService, with the action built from the given name
		// and the source address in FROM_URI.
		return new Intent("com.normeria.mpokorahitz.AudioCache.action." + action, null, services.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", uri);
	}

	private AudioCacheService download(String uri) {
		// AUTOPLAY false, so a finished download starts nothing else.
		return services.startCache(cacheIntent("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", false));
	}

	@Test
	public void downloadStoresTheFileAndPlaysItThenAnswersAlreadyInCache() throws IOException {
		String uri = base + "/song.wav";
		// The service sends this intent through the PendingIntent when the download finishes; it
		// arrives in services.others, which shows the file is handed on for playing.
		Intent play = new Intent("com.normeria.mpokorahitz.test.PLAY").setClassName(services.app, "com.normeria.mpokorahitz.AudioService");
		AudioCacheService cache = services.startCache(cacheIntent("DOWNLOAD", uri)
				.putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(services.app, 1, play, 0)));
		services.runUntil(() -> services.sent("DOWNLOADED") && !services.others.isEmpty());

		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
		assertTrue(cache.isDownloaded(uri));
		assertTrue(cache.getPath(uri).startsWith(services.app.getCacheDir().getPath()));
		assertArrayEquals(song, Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
		assertEquals(play.getAction(), services.others.get(0).getAction());
		assertTrue(shadowOf(cache).isForegroundStopped());

		// A second download of a finished address is answered with ALREADY_IN_CACHE, and the
		// DOWNLOADED count stays at 1.
		download(uri);
		services.runUntil(() -> services.sent("ALREADY_IN_CACHE"));
		// nothing is downloading, so the download notification is gone
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertEquals(1, services.count("DOWNLOADED"));
	}

	@Test
	public void missingOrHtmlAnswerEndsInErrorWithoutFile() {
		// An unknown path gets the server's 404 and the page is typed as HTML. Both must end in
		// ERROR, with no final file and no .part file left.
		for (String uri : new String[] {base + "/missing.wav", base + "/page.html"}) {
			AudioCacheService cache = download(uri);
			services.runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.ERROR);
			assertFalse(cache.isDownloaded(uri));
			assertFalse(new File(cache.getPath(uri)).exists());
			assertFalse(new File(cache.getPath(uri) + ".part").exists());
			assertTrue(shadowOf(cache).isForegroundStopped());
		}
		assertEquals(2, services.count("ERROR"));
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		String uri = base + "/song.wav";
		AudioCacheService cache = download(uri);
		services.runUntil(() -> services.sent("DOWNLOADED"));
		File file = new File(cache.getPath(uri));

		services.startCache(cacheIntent("DELETE", uri));
		services.runUntil(() -> services.sent("DELETED"));

		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(uri));
	}

	@Test
	public void savedCacheIsLoadedByANewService() {
		String uri = base + "/song.wav";
		// START followed by setCacheFile ties the service to a named cache file, so the end of a
		// download saves the map there.
		AudioCacheService first = services.startCache(cacheIntent("START", null));
		first.setCacheFile(CACHE_FILE);
		download(uri);
		// the end of the last download saves the cache once
		services.runUntil(() -> services.sent("DOWNLOADED") && services.sent("SAVED"));
		String path = first.getPath(uri);
		// The PAUSED state is set after the first save, and the explicit SAVE_CACHE must write it,
		// because the second service later reads it back.
		first.setStatus(uri, CacheItem.CacheState.PAUSED);
		services.broadcasts.clear();
		services.startCache(new Intent("com.normeria.mpokorahitz.AudioCache.action.SAVE_CACHE", null, services.app, AudioCacheService.class));
		services.runUntil(() -> services.sent("SAVED"));

		// a new process: a new service and no maps in memory
		services.stop(AudioCacheService.class);
		// Unregistering the map leaves nothing in memory, so the second service can only get its
		// data from the file.
		AudioCacheService.registerCacheMap(CACHE_FILE, null);
		AudioCacheService second = services.startCache(new Intent("com.normeria.mpokorahitz.AudioCache.action.LOAD_CACHE", null, services.app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", CACHE_FILE));
		// LOAD_CACHE finishes later, so the map must be registered before setCacheFile uses it.
		services.runUntil(() -> AudioCacheService.getCacheMap(CACHE_FILE) != null);
		second.setCacheFile(CACHE_FILE);

		assertTrue(second.isDownloaded(uri));
		assertEquals(path, second.getPath(uri));
		assertEquals(CacheItem.CacheState.PAUSED, second.getItem(uri).state);
	}

	@Test
	public void requestMergeAddsTheOtherFileKeepingLiveEntriesAndDeletesIt() throws IOException {
		AudioCacheMap other = new AudioCacheMap(null);
		// In the file to merge, a.wav is downloaded with a file name, while b.wav only has a
		// DOWNLOADED state.
		other.setStatus("http://host/a.wav", CacheItem.CacheState.DOWNLOADED);
		other.setFileName("http://host/a.wav", "a.wav");
		other.setDownloaded("http://host/a.wav", true);
		other.setStatus("http://host/b.wav", CacheItem.CacheState.DOWNLOADED);
		AudioCacheSaver.save(services.app, "Audio616419_cache.dat", other);
		AudioCacheService cache = services.startCache(cacheIntent("START", null));
		cache.setCacheFile(CACHE_FILE);
		// b.wav is live in the current cache; after the merge it is still PLAYING, so the state in
		// the file does not overwrite it.
		cache.setStatus("http://host/b.wav", CacheItem.CacheState.PLAYING);

		cache.requestMerge("Audio616419_cache.dat");
		// The merge ends with LOADED, and the merged file is deleted.
		services.runUntil(() -> services.sent("LOADED") && !services.app.getFileStreamPath("Audio616419_cache.dat").exists());

		assertTrue(cache.isDownloaded("http://host/a.wav"));
		assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("http://host/b.wav").state);
		assertTrue(AudioCacheService.getCacheMap(CACHE_FILE).contains("http://host/a.wav"));
	}

	@Test
	public void missingCacheFileIsAnErrorButAMissingMergeFileIsOnlyNoted() {
		AudioCacheService cache = services.startCache(cacheIntent("START", null));
		cache.setCacheFile(CACHE_FILE);
		// No audio_cache.dat exists yet, so tying the service to it ends in one ERROR broadcast.
		services.runUntil(() -> services.sent("ERROR"));

		cache.requestMerge("other.dat");
		// A missing merge file is only recorded as notfound_ plus its name in the service's
		// preferences; the error count stays 1 and the map stays registered.
		services.runUntil(() -> services.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
				.getBoolean("notfound_other.dat", false));
		assertEquals(1, services.count("ERROR"));
		assertTrue(AudioCacheService.getCacheMap(CACHE_FILE) != null);
	}

	@Test
	public void cancelDownloadEndsARunningDownloadInCancelled() {
		String uri = base + "/slow.wav";
		AudioCacheService cache = download(uri);
		// DOWNLOADING is reached once the first 1000 bytes arrive, while the rest is held back.
		services.runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);

		cache.cancelDownload(uri);
		// Runs until no started service is left waiting to be delivered.
		services.runUntil(() -> shadowOf(services.app).peekNextStartedService() == null);
		// The held bytes are sent only after the cancel, yet the item must end CANCELLED and leave
		// no file and no .part file.
		slowRelease.countDown();
		services.runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);

		assertFalse(new File(cache.getPath(uri)).exists());
		assertFalse(new File(cache.getPath(uri) + ".part").exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void downloadEndingAfterACacheSwitchIsSavedInItsOwnFile() throws IOException {
		String uri = base + "/slow.wav";
		AudioCacheService cache = services.startCache(cacheIntent("START", null));
		cache.setCacheFile(CACHE_FILE);
		download(uri);
		services.runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
		// Switching the cache file while a download runs saves the old map, which the SAVED
		// broadcast shows.
		cache.setCacheFile("other.dat");
		services.runUntil(() -> services.sent("SAVED"));

		slowRelease.countDown();
		services.runUntil(() -> services.sent("DOWNLOADED"));

		// The download that finishes after the switch is recorded in the file it began under, and
		// the current map does not hold it.
		AudioCacheMap saved = AudioCacheLoader.load(services.app, CACHE_FILE);
		assertTrue(saved.isDownloaded(uri));
		assertTrue(new File(saved.getPath(uri)).exists());
		assertFalse(cache.contains(uri));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}
}

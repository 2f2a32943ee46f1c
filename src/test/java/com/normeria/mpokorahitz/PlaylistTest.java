/*
 * Checks how Playlist moves between tracks under each repeat and shuffle mode, and how a web M3U
 * entry expands into its tracks. Each list comes from Playlist.Expander. The M3U test serves its
 * file from a local HTTP server, so the expansion reads a known body.
 */
package com.normeria.mpokorahitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds a list of count asset tracks named track0.wav, track1.wav and so on. Each name serves
	 * as uri, title and description, since addTracks takes uris, titles, descriptions and types in
	 * that order.
	 */
	private static Playlist assets(int count) {
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "track" + i + ".wav";
			types[i] = "asset";
		}
		return new Playlist.Expander("list", "List").addTracks(files, files, files, types).build();
	}

	/**
	 * Records the list's current order as uris, so two orders can be compared after a reshuffle.
	 */
	private static List<String> uris(Playlist list) {
		List<String> uris = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			uris.add(list.getUri(i));
		}
		return uris;
	}

	@Test
	public void nextAndPreviousAtTheEndsOfTheList() {
		Playlist list = assets(3);
		list.setCurrentIndex(2);
		// With the default repeat mode, a track ending on the last entry returns false and leaves
		// the index at 2. A manual next wraps to 0, and previous from 0 wraps back to 2.
		assertFalse(list.next(Playlist.AdvanceType.TRACK_END));
		assertEquals(2, list.getCurrentIndex());
		assertTrue(list.next(Playlist.AdvanceType.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats only on TRACK_END; a MANUAL next still moves on, here wrapping from 2
		// to 0.
		assertTrue(list.next(Playlist.AdvanceType.TRACK_END));
		assertEquals(2, list.getCurrentIndex());
		list.next(Playlist.AdvanceType.MANUAL);
		assertEquals(0, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		assertTrue(list.next(Playlist.AdvanceType.TRACK_END));
		assertEquals(0, list.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndAShuffledListStartsEachRoundAnew() {
		Playlist list = assets(20);
		list.setCurrentIndex(5);
		AudioItem current = list.getCurrentItem();
		list.shuffle();
		assertSame(current, list.getCurrentItem());
		// A fresh list of the same 20 files gives the unshuffled order to compare against.
		assertFalse(list.hasSameOrder(assets(20)));

		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(19);
		AudioItem last = list.getCurrentItem();
		List<String> round = uris(list);
		// In SHUFFLE with ALL_TRACKS, ending the last track wraps to 0 and starts a new round in a
		// new order, whose first track must not be the one just played.
		assertTrue(list.next(Playlist.AdvanceType.TRACK_END));
		assertEquals(0, list.getCurrentIndex());
		assertNotSame(last, list.getCurrentItem());
		assertNotEquals(round, uris(list));
	}

	@Test
	public void m3uEntriesTakeTheirTitlesFromExtinfLines() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the list's URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			byte[] body = ("#EXTM3U\n\n#EXTINF:-1, Morning Show \nhttp://127.0.0.1/one.mp3\n# a comment\n"
					+ "http://127.0.0.1/two.mp3\n#EXTINF:5\nhttp://127.0.0.1/three.mp3\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String m3u = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
			// The playlist entry is replaced by its three tracks. The EXTINF title is trimmed, and
			// an entry with no EXTINF, or with no comma after its duration, takes its URL as
			// title. Blank and comment lines are skipped, and each track takes the entry's
			// description.
			Playlist list = new Playlist.Expander("list", "List").addTracks(new String[] {m3u, "a.wav"},
					new String[] {"Shows", "A"}, new String[] {"From the web", "Local"},
					new String[] {"playlist", "asset"}).build();
			List<String> titles = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				titles.add(list.getItem(i).title);
			}
			assertEquals(Arrays.asList("Morning Show", "http://127.0.0.1/two.mp3", "http://127.0.0.1/three.mp3", "A"), titles);
			assertEquals("From the web", list.getItem(2).description);
		} finally {
			server.stop(0);
		}
	}
}

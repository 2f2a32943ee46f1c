/*
 * Robolectric tests drive the second playlist screen: launching, row taps, control-bar buttons,
 * menus, list expansion and saving, track info, row actions and coming back to the screen. Unlike
 * the first screen's tests, they also check that an asset plays while a url track streams. They
 * also check that each kind of failed track-info lookup falls back to the row's title, and that
 * the cache is checked against its files when the screen comes back. Conditions reached later are
 * awaited before asserting.
 */
package com.normeria.mpokorahitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;

/** The second playlist screen as a user drives it, with the app's services run by the test host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServedArrays.class)
public class Audio616425Test extends ScreenTest<Audio616425> {
	/**
	 * Hands ScreenTest the screen class and its track arrays for types, files, titles and
	 * descriptions.
	 */
	public Audio616425Test() {
		super(Audio616425.class, R.array.Audio616425_track_types, R.array.Audio616425_track_files, R.array.Audio616425_track_titles,
				R.array.Audio616425_track_descriptions);
	}

	/** The shipped list, its url track on the test server. */
	private void serveShipped() {
		serve("asset audio616425_1.wav Middle Tone", "url {base}/one.wav Station Song");
	}

	/** Picks a row's track info and returns the info dialog, closed again so the next one is made anew. */
	private Dialog info(int position) {
		assertTrue(pick(position, 6));
		// The assertions read the views of the dialog after it has been closed.
		Dialog info = infoDialog();
		close(info);
		return info;
	}

	@Test
	public void opensWithItsTitleRowsAndAnIdleControlBar() {
		serveShipped();
		launch(new Intent());
		assertEquals("Playlist Two", screen.getTitle().toString());
		assertEquals(2, rows().getChildCount());
		assertEquals("Middle Tone", row(0));
		assertEquals("Station Song", row(1));
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
	}

	@Test
	public void tappingARowPlaysTheAssetOrStreamsTheUrlTrack() {
		serveShipped();
		launch(new Intent());
		rows().getChildAt(0).performClick();
		waitFor(() -> service().isPlaying() && shown(R.id.pause));
		assertEquals("Middle Tone", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		// An asset track plays without streaming and its length shows as "1:00".
		assertFalse(service().isStreaming());
		assertTrue(rows().getChildAt(0).isActivated());

		rows().getChildAt(1).performClick();
		waitFor(() -> "Station Song".equals(text(R.id.track_title)) && service().isPlaying() && shown(R.id.pause));
		// The url track streams, and its current time stays at "0:00" right after it starts.
		assertTrue(service().isStreaming());
		assertEquals("0:00", text(R.id.time_current));
		assertFalse(shown(R.id.play));
		// Row marks change after playback does, so the test waits for the second row to be
		// activated and the first to be cleared.
		waitFor(() -> rows().getChildAt(1).isActivated() && !rows().getChildAt(0).isActivated());
	}

	@Test
	public void controlBarButtonsAndSeekBar() {
		serveShipped();
		launch(new Intent());
		driveControlBar("Middle Tone", "Station Song");
	}

	@Test
	public void shuffledRowsPlayTheTrackTheyShow() {
		shuffleAndTapTheFirstRow("audio616425_1.wav");
	}

	@Test
	public void shuffleAndRepeatButtonsMenusAndStop() {
		serveShipped();
		launch(new Intent());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
		// Calling onPrepareOptionsMenu refreshes the check marks before they are read.
		screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

		rows().getChildAt(0).performClick();
		waitForState(AudioService.PlayerState.Playing);
		shadowOf(screen).clickMenuItem(R.id.stop);
		// Stop drops the service's track altogether, not only its playback.
		waitFor(() -> !service().hasTrack() && shown(R.id.play));
	}

	@Test
	public void anExpandableListIsExpandedSavedLoadedLaterAndRefreshed() {
		serve("playlist {base}/list.m3u Web List", "asset audio616425_1.wav Middle Tone");
		start(new Intent());
		waitFor(this::spinning);
		waitFor(() -> rows() != null && rows().getChildCount() == 3 && !spinning());
		assertEquals("First Song", row(0));
		assertEquals("Middle Tone", row(2));
		waitFor(() -> screen.getFileStreamPath("Audio616425_playlist.json").exists());
		assertEquals(1, server.listRequests.get());

		controller.pause().stop().destroy();
		launch(new Intent());
		waitFor(() -> rows() != null && rows().getChildCount() == 3);
		assertEquals("Second Song", row(1));
		assertEquals(1, server.listRequests.get());

		shadowOf(screen).clickMenuItem(R.id.refresh);
		waitFor(() -> server.listRequests.get() == 2 && !spinning());
		assertEquals(3, rows().getChildCount());
	}

	@Test
	public void trackInfoOfAnAssetAStreamAndAStationAndTheFallbacks() throws Exception {
		int closedPort;
		// Binding port 0 takes a free port. Closing the socket right away leaves nothing listening
		// there for the "Gone" station.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		serve("asset audio616425_1.wav Middle Tone", "url {base}/one.wav Song", "live {base}/live Radio",
				"asset missing.wav Lost Tone", "url {base}/bad.wav Bad Song", "live http://127.0.0.1:" + closedPort + "/live Gone");
		ShadowMediaMetadataRetriever.addMetadata(server.base + "/one.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(server.base + "/one.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// The shadow retriever throws for bad.wav, so reading its tags fails.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.base + "/bad.wav"), new IllegalArgumentException());
		launch(new Intent());

		Dialog info = info(0);
		assertEquals("Middle Tone", text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		info = info(1);
		assertEquals("Song", text(info, R.id.title_text));
		assertEquals("Singer", text(info, R.id.artist_text));
		assertEquals("1999", text(info, R.id.year_text));
		info = info(2);
		assertEquals("Radio\n\nNow Song", text(info, R.id.title_text));
		assertEquals("Station is online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 32\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));

		// Rows 3 to 5 fail in three ways: a missing asset, a retriever error and a closed port.
		// Each falls back to its row title for both title and description, with no artist or
		// station text.
		for (int position = 3; position < 6; position++) {
			info = info(position);
			assertEquals(row(position), text(info, R.id.title_text));
			assertEquals(row(position), text(info, R.id.description_text));
			assertNull(text(info, R.id.artist_text));
			assertNull(text(info, R.id.shoutcast_text));
		}
		// The station that failed is not asked again.
		assertTrue(pick(5, 6));
		// No new task is started for the station that failed.
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void rowActionsDownloadStreamPlayPauseStopResetAndDelete() {
		serve("url {base}/one.wav First", "url {base}/slow.wav Slow");
		launch(new Intent());
		// The file that driveRowActions returns is deleted further down to test the cache check.
		File file = driveRowActions();

		// Coming back, the screen checks the cache against its files.
		assertTrue(pick(0, 15));
		waitFor(() -> "First".equals(service().getTrackTitle()) && service().isPlaying());
		controller.pause().stop();
		controller.restart().resume();
		// Coming back while the track plays marks its cache entry PLAYING and keeps it persistent.
		waitFor(() -> cached("/one.wav").state == CacheItem.CacheState.PLAYING);
		assertTrue(cached("/one.wav").persistent);
		controller.pause().stop();
		// Once its file is gone, coming back clears the entry's persistent flag.
		assertTrue(file.delete());
		controller.restart().resume();
		waitFor(() -> !cached("/one.wav").persistent);
	}

	@Test
	public void leavingAndComingBackTurningTheScreenAndAutoPlay() {
		serveShipped();
		// AutoPlayTrack 1 streams Station Song from the test server on launch.
		launch(new Intent().putExtra("AutoPlayTrack", 1));
		waitFor(() -> service().isPlaying() && "Station Song".equals(service().getTrackTitle()));

		controller.pause().stop();
		controller.restart().resume();
		waitFor(() -> shown(R.id.pause));
		assertEquals("Station Song", text(R.id.track_title));
		waitFor(() -> rows().getChildAt(1).isActivated());

		assertTrue(pick(0, 6));
		// The test waits until the screen records that the info dialog is showing, so the
		// recreated screen opens it again.
		waitFor(() -> screen.showingTrackInfo);
		controller.recreate();
		screen = controller.get();
		Dialog info = infoDialog();
		assertNotNull(info);
		assertEquals("Middle Tone", text(info, R.id.title_text));
		// Playback goes on across the recreation and the control bar shows it.
		waitFor(() -> service().isPlaying() && shown(R.id.pause));
	}
}

/*
 * Robolectric tests that drive the Audio616430 screen as a user would. Each test serves a list
 * through the ScreenTest base, starts the screen, waits for the rows and for the audio service's
 * playlist, then clicks rows, control-bar buttons and menu items. It checks views, toasts, saved
 * files, preferences and the service's state. The ServedArrays shadow supplies the track arrays,
 * so a test can repoint an entry between steps, as the unreachable-station test does. Expansion,
 * saving and playback do not finish inside a click, so every check of their results goes through
 * waitFor with a condition.
 */
package com.normeria.mpokorahitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** The third playlist screen, whose list is a station's M3U playlist and its live stream, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServedArrays.class)
public class Audio616430Test extends ScreenTest<Audio616430> {
	public Audio616430Test() {
		// Hands the base the screen class and its four track arrays; the serve lines below fill
		// these arrays, one row per line.
		super(Audio616430.class, R.array.Audio616430_track_types, R.array.Audio616430_track_files, R.array.Audio616430_track_titles,
				R.array.Audio616430_track_descriptions);
	}

	/** The shipped kind of list: the station's M3U playlist and its live stream. */
	private void serveStation() {
		// The playlist entry expands into the two songs of list.m3u and the live entry stays as it
		// is, so the screen ends with three rows: First Song, Second Song and Radio.
		serve("playlist {base}/list.m3u Web List", "live {base}/live Radio");
	}

	/** An address where nothing answers. */
	private static String deadBase() throws Exception {
		// Port 0 makes the system pick a free port; the socket closes on leaving the try block, so
		// nothing listens there afterwards and connections to it fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	/** Starts the screen and waits until its rows are shown and handed to the audio service. */
	private void launch(Intent intent, int rows) {
		start(intent);
		// Rows must exist before they are counted, the spinner must be gone so the count is final,
		// and the service must hold the playlist so that row clicks reach it.
		waitFor(() -> service().getPlaylist() != null && rows() != null && rows().getChildCount() == rows && !spinning());
	}

	@Test
	public void opensWithItsTitleExpandsThePlaylistAndSavesIt() {
		serveStation();
		start(new Intent());
		assertEquals("Playlist Three", screen.getTitle().toString());
		// Waiting to see the spinner first shows that an expansion really ran, rather than rows
		// being read from a saved file.
		waitFor(this::spinning);
		waitFor(() -> rows() != null && rows().getChildCount() == 3 && !spinning());
		assertEquals("First Song", row(0));
		assertEquals("Second Song", row(1));
		assertEquals("Radio", row(2));
		// Expanding is followed by a save, which shows up both as the JSON file and as the SAVED
		// status the manager records.
		waitFor(() -> screen.getFileStreamPath("Audio616430_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio616430_PlaylistManager.readStatus(screen));
	}

	@Test
	public void tappingARowPlaysItAndTheStationPlaysAsAStream() {
		serveStation();
		launch(new Intent(), 3);
		rows().getChildAt(1).performClick();
		waitForState(AudioService.PlayerState.Playing);
		waitFor(() -> shown(R.id.pause));
		assertEquals("Second Song", text(R.id.track_title));
		// A fresh track starts at 0:00, and the served song lasts one minute.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		assertFalse(shown(R.id.play));
		assertTrue(rows().getChildAt(1).isActivated());
		assertFalse(rows().getChildAt(0).isActivated());
		// The playing notification of the expanded list opens this screen.
		Intent opens = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio616430.class.getName(), opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra("fromNotification", false));

		// The live row is the station itself, so playing it must switch the service to streaming.
		rows().getChildAt(2).performClick();
		waitFor(() -> "Radio".equals(text(R.id.track_title)) && service().isPlaying());
		assertTrue(service().isStreaming());
		assertTrue(rows().getChildAt(2).isActivated());
	}

	@Test
	public void controlBarButtonsAndSeekBar() {
		serveStation();
		launch(new Intent(), 3);
		driveControlBar("First Song", "Second Song");
	}

	@Test
	public void shuffledRowsPlayTheTrackTheyShow() {
		shuffleAndTapTheFirstRow("audio616419_1.wav");
	}

	@Test
	public void shuffleRepeatStopAndRefresh() {
		serveStation();
		launch(new Intent(), 3);
		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		// Each click moves the repeat mode one step, ONE_TRACK, then ALL_TRACKS, then OFF.
		// ALL_TRACKS and OFF share one icon, so the toast and the playlist's mode are what tell
		// them apart.
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service().getPlaylist().repeatMode);
			assertEquals(icons[i], shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		}
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

		// The menu sets the modes directly. The shuffle choice is kept under PLAYLIST_MODE in the
		// AudioActivity preferences, and both menu items must show as checked.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.normeria.mpokorahitz.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", null));
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

		rows().getChildAt(0).performClick();
		waitForState(AudioService.PlayerState.Playing);
		shadowOf(screen).clickMenuItem(R.id.stop);
		waitForState(AudioService.PlayerState.Stopped);
		waitFor(() -> shown(R.id.play));

		// Refresh expands again, so the spinner shows at once and the server counts a second list
		// request.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(spinning());
		waitFor(() -> server.listRequests.get() == 2 && !spinning());
		assertEquals(3, rows().getChildCount());
	}

	@Test
	public void aLaterStartLoadsTheSavedListAndAnUnreachableStationFailsQuietly() throws Exception {
		serveStation();
		launch(new Intent(), 3);
		waitFor(() -> screen.getFileStreamPath("Audio616430_playlist.json").exists());
		// Ends this screen and starts a new one. The second start reads the saved JSON, which is
		// why the list request count stays at 1.
		controller.pause().stop().destroy();
		launch(new Intent(), 3);
		assertEquals("Second Song", row(1));
		assertEquals(1, server.listRequests.get());

		// Points the playlist entry at a dead address and keeps the live entry reachable. The
		// refresh must end in ERROR_EXPANDING, yet the three old rows stay and the screen does not
		// close.
		ServedArrays.arrays.put(R.array.Audio616430_track_files, new String[] {deadBase() + "/list.m3u", server.base + "/live"});
		shadowOf(screen).clickMenuItem(R.id.refresh);
		waitFor(() -> Audio616430_PlaylistManager.readStatus(screen) == PlaylistStatus.ERROR_EXPANDING && !spinning());
		assertEquals(3, rows().getChildCount());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void trackInfoOfAnExpandedTrackAndOfTheStationAndTheFallback() throws Exception {
		// Four rows: the two expanded songs, Radio, and Lost Radio at an address where nothing
		// answers.
		serve("playlist {base}/list.m3u Web List", "live {base}/live Radio", "live " + deadBase() + "/live Lost Radio");
		// Tags for one.wav, the file behind the first expanded row; no album tag is given, so the
		// album field must stay empty.
		ShadowMediaMetadataRetriever.addMetadata(server.base + "/one.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Song");
		ShadowMediaMetadataRetriever.addMetadata(server.base + "/one.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(server.base + "/one.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		launch(new Intent(), 4);

		assertTrue(pick(0, 6));
		assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		Dialog info = infoDialog();
		assertEquals("Tagged Song", text(info, R.id.title_text));
		assertEquals("Singer", text(info, R.id.artist_text));
		assertNull(text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
		// The description comes from the playlist entry the song was expanded from, Web List.
		assertEquals("Web List", text(info, R.id.description_text));
		close(info);

		assertTrue(pick(2, 6));
		info = infoDialog();
		// A reachable station's info adds the song now playing and the station's status lines
		// served by the test server.
		assertEquals("Radio\n\nNow Song", text(info, R.id.title_text));
		assertEquals("Station is online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 32\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		close(info);

		// A station that cannot be reached falls back to its own title and shows no station
		// status.
		assertTrue(pick(3, 6));
		info = infoDialog();
		assertEquals("Lost Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("Lost Radio", text(info, R.id.description_text));
	}

	@Test
	public void rowActionsDownloadStreamPlayPauseStopResetAndDelete() {
		serve("url {base}/one.wav First", "url {base}/slow.wav Slow");
		launch(new Intent(), 2);
		driveRowActions();
	}

	@Test
	public void leavingAndComingBackTurningTheScreenAndAutoPlay() {
		serveStation();
		// The AutoPlayTrack extra of 1 starts the second row without a click.
		launch(new Intent().putExtra("AutoPlayTrack", 1), 3);
		waitFor(() -> service().isPlaying() && "Second Song".equals(service().getTrackTitle()));
		Playlist before = service().getPlaylist();

		// After stopping and coming back, the service holds a new Playlist object, yet the current
		// index is still 1 and the row and pause button show it.
		controller.pause().stop();
		controller.restart().resume();
		waitFor(() -> service().getPlaylist() != before);
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		waitFor(() -> shown(R.id.pause) && rows().getChildAt(1).isActivated());
		assertEquals("Second Song", text(R.id.track_title));

		assertTrue(pick(2, 6));
		assertEquals("Radio\n\nNow Song", text(infoDialog(), R.id.title_text));
		// The open info dialog must come back with the same text after the screen is recreated, as
		// on turning the device.
		controller.recreate();
		screen = controller.get();
		assertEquals("Radio\n\nNow Song", text(infoDialog(), R.id.title_text));
		waitFor(() -> rows() != null && rows().getChildCount() == 3);
	}
}

/*
 * Robolectric tests drive the first playlist screen as a user would, by launching it with an
 * intent, tapping rows, control-bar buttons and menu items. They then check its views, the
 * service's player state and playlist modes, the saved preferences and the files it writes. Tests
 * that call serve replace the screen's track arrays with lines of type, source and title, where
 * {base} is the test server's address, as the assertions on server.base show. Playback, loading
 * and track-info work finish later, so each test waits on a condition before asserting.
 */
package com.normeria.mpokorahitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The first playlist screen as a user drives it, with the app's services run by the test host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServedArrays.class)
public class Audio616419Test extends ScreenTest<Audio616419> {
	/**
	 * Hands ScreenTest the screen class and its four track arrays, in the order types, files,
	 * titles and descriptions.
	 */
	public Audio616419Test() {
		super(Audio616419.class, R.array.Audio616419_track_types, R.array.Audio616419_track_files, R.array.Audio616419_track_titles,
				R.array.Audio616419_track_descriptions);
	}

	/**
	 * An empty intent carries no AutoPlayTrack extra, so nothing plays on launch.
	 */
	private void launch() {
		launch(new Intent());
	}

	@Test
	public void opensWithItsTitleRowsAndAnIdleControlBar() {
		launch();
		assertEquals("Playlist One", screen.getTitle().toString());
		assertEquals(2, rows().getChildCount());
		assertEquals("Low Tone", row(0));
		assertEquals("High Tone", row(1));
		// Before any track is picked the control bar shows the placeholder title and zero times.
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
	}

	@Test
	public void tappingARowPlaysItAndMarksIt() {
		launch();
		rows().getChildAt(1).performClick();
		// The service reaches Playing first and the screen shows the pause button after that, so
		// both waits are needed.
		waitForState(AudioService.PlayerState.Playing);
		waitFor(() -> shown(R.id.pause));
		assertEquals("High Tone", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		// TimeFormatter gives "1:00" for any duration from 60000 to 60999 ms: 60 seconds become 60
		// / 60 = 1 and 60 % 60 = 0, padded to "00".
		assertEquals("1:00", text(R.id.time_total));
		assertFalse(shown(R.id.play));
		// Only the row being played is activated.
		assertTrue(rows().getChildAt(1).isActivated());
		assertFalse(rows().getChildAt(0).isActivated());
	}

	@Test
	public void controlBarButtonsAndSeekBar() {
		launch();
		driveControlBar("Low Tone", "High Tone");
	}

	@Test
	public void shuffledRowsPlayTheTrackTheyShow() {
		shuffleAndTapTheFirstRow("audio616419_1.wav");
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenusSetTheSameModes() {
		launch();
		// Three presses go round the repeat cycle ONE_TRACK, ALL_TRACKS, OFF and end back at the
		// start. Each press shows a toast, sets the playlist's mode, stores its name under
		// REPEAT_MODE and changes the icon; ALL_TRACKS and OFF share one icon.
		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service().getPlaylist().repeatMode);
			assertEquals(modes[i].name(), preferences().getString("REPEAT_MODE", null));
			assertEquals(icons[i], shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		}
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Shuffle is stored by its mode name under PLAYLIST_MODE.
		assertEquals("SHUFFLE", preferences().getString("PLAYLIST_MODE", null));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

		// The menu items set the same modes as the buttons, and the menu shows them checked.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

		rows().getChildAt(0).performClick();
		waitForState(AudioService.PlayerState.Playing);
		// The stop item brings the player back to Stopped and the play button back into view.
		shadowOf(screen).clickMenuItem(R.id.stop);
		waitForState(AudioService.PlayerState.Stopped);
		waitFor(() -> shown(R.id.play));
	}

	@Test
	public void anExpandableListIsExpandedSavedLoadedLaterAndRefreshed() {
		// The playlist row expands into the two songs of the server's list.m3u, which come before
		// the asset row. The spinner shows while this happens.
		serve("playlist {base}/list.m3u Web List", "asset audio616419_1.wav Low Tone");
		start(new Intent());
		waitFor(this::spinning);
		waitFor(() -> rows().getChildCount() == 3 && !spinning());
		assertEquals("First Song", row(0));
		assertEquals("Second Song", row(1));
		assertEquals("Low Tone", row(2));
		// The expanded list is saved to a file under the screen's name after a single list
		// request.
		waitFor(() -> screen.getFileStreamPath("Audio616419_playlist.json").exists());
		assertEquals(1, server.listRequests.get());

		// After the screen is destroyed and launched again, the three rows come from the saved
		// file: the request count stays at 1.
		controller.pause().stop().destroy();
		launch();
		waitFor(() -> rows() != null && rows().getChildCount() == 3);
		assertEquals("Second Song", row(1));
		assertEquals(1, server.listRequests.get());

		// Refresh asks the server again, so the count becomes 2 and the list still has three rows.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		waitFor(() -> server.listRequests.get() == 2 && !spinning());
		assertEquals(3, rows().getChildCount());
	}

	@Test
	public void trackInfoShowsTheTagsTheStationOrTheFallback() {
		// The rows are an asset that cannot be opened, a url track whose tags are registered with
		// the shadow retriever, and a live station.
		serve("asset missing.wav Lost Tone", "url {base}/one.wav Song", "live {base}/live Radio");
		ShadowMediaMetadataRetriever.addMetadata(server.base + "/one.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(server.base + "/one.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(server.base + "/one.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		launch();

		// Picking on row 1 starts a track-info lookup, which shows the progress dialog until the
		// tags arrive.
		assertTrue(pick(1, 6));
		assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		Dialog info = infoDialog();
		assertEquals("Song", text(info, R.id.title_text));
		assertEquals("Singer", text(info, R.id.artist_text));
		assertEquals("Album", text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
		// The description shows the row's title.
		assertEquals("Song", text(info, R.id.description_text));
		close(info);

		// The missing asset yields no tags, so the dialog falls back to the row title and leaves
		// out the artist and station text.
		assertTrue(pick(0, 6));
		info = infoDialog();
		assertEquals("Lost Tone", text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("Lost Tone", text(info, R.id.description_text));
		close(info);

		assertTrue(pick(2, 6));
		info = infoDialog();
		// For a station, the title is the row title, then a blank line, then the song from the
		// status page. The station text gives online status, 3 listeners with 2 unique, peak 5,
		// maximum 32 and 128 kbps.
		assertEquals("Radio\n\nNow Song", text(info, R.id.title_text));
		assertEquals("Station is online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 32\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
	}

	@Test
	public void rowActionsDownloadStreamPlayPauseStopResetAndDelete() {
		serve("url {base}/one.wav First", "url {base}/slow.wav Slow");
		launch();
		driveRowActions();
	}

	@Test
	public void leavingAndComingBackTurningTheScreenAndAutoPlay() {
		// AutoPlayTrack 1 starts the second row, High Tone, on launch.
		launch(new Intent().putExtra("AutoPlayTrack", 1));
		waitFor(() -> service().isPlaying() && "High Tone".equals(service().getTrackTitle()));

		// After leaving and coming back, the control bar and the activated row follow the track
		// the service is still playing.
		controller.pause().stop();
		controller.restart().resume();
		waitFor(() -> shown(R.id.pause));
		assertEquals("High Tone", text(R.id.track_title));
		assertTrue(rows().getChildAt(1).isActivated());

		assertTrue(pick(0, 6));
		assertEquals("Low Tone", text(infoDialog(), R.id.title_text));
		// Recreating stands for turning the screen; the info dialog that was open is shown again
		// for the same track.
		controller.recreate();
		screen = controller.get();
		Dialog info = infoDialog();
		assertNotNull(info);
		assertEquals("Low Tone", text(info, R.id.title_text));
	}

	@Test
	public void broadcastsAboutAnotherScreensListLeaveTheControlBarAlone() {
		launch();
		// A list that belongs to another screen is built with the Expander and handed to the
		// service.
		Playlist other = new Playlist.Expander("Other/list", "Other").addTracks(new String[] {"audio616425_1.wav"},
				new String[] {"Middle Tone"}, new String[] {""}, new String[] {"asset"}).build();
		service().setPlaylist(other);
		// The service is started directly with its play action and track index 0. Because the
		// broadcasts name another list, this screen's control bar stays idle.
		host.app.startService(new Intent(service().getPlayAction(), null, host.app, AudioService.class)
				.putExtra("com.normeria.mpokorahitz.extra.TRACK_INDEX", 0));
		waitForState(AudioService.PlayerState.Playing);
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void aListLoadedAgainKeepsTheTrackTheServiceIsPlaying() {
		serve("playlist {base}/list.m3u Web List", "asset audio616419_1.wav Low Tone");
		launch();
		waitFor(() -> rows().getChildCount() == 3 && !spinning());
		rows().getChildAt(1).performClick();
		waitForState(AudioService.PlayerState.Playing);
		// The playlist is kept so the wait can tell when coming back has loaded the list again.
		Playlist before = service().getPlaylist();

		controller.pause().stop();
		controller.restart().resume();
		waitFor(() -> service().getPlaylist() != before);
		// The reloaded list is a new object, but it keeps index 1, the track that was playing, and
		// that row is activated again.
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		waitFor(() -> rows().getChildAt(1).isActivated());
	}

	@Test
	public void sharingAListedTrackNamesItAndItsAddress() {
		serve("url {base}/one.wav First");
		launch();
		rows().getChildAt(0).performClick();
		waitForState(AudioService.PlayerState.Playing);
		shadowOf(screen).clickMenuItem(R.id.stop);
		waitForState(AudioService.PlayerState.Stopped);
		// After stopping, sharing still names the last track and its address.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to First " + server.base + "/one.wav", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}

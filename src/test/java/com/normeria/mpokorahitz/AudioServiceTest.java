/*
 * Tests AudioService by itself. The tests bind it, reach the instance through the ServiceBinder's
 * reference, deliver action intents through startCommand and read the results from local
 * broadcasts collected by Broadcasts. ShadowMediaPlayer gives every source a length of 3000 ms, so
 * idling the main looper for 3000 ms ends a track and sets off the repeat handling. The tracks
 * come from the Audio616419 arrays: High Tone at index 1 and Low Tone after it.
 */
package com.normeria.mpokorahitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String B = "com.normeria.mpokorahitz.broadcast.";
	private static final String X = "com.normeria.mpokorahitz.extra.";
	/**
	 * Id of the shipped list; the last test passes it as PLAYLIST_ID, and the list loaded from the
	 * file must carry it.
	 */
	private static final String ID = "Audio616419/playlist_1060979_612866_616419";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Broadcasts broadcasts;
	private int startId;

	@Before
	public void bind() {
		// The device's part: every source plays for three seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		broadcasts = new Broadcasts(B + "STATE_CHANGED", B + "NOW_PLAYING_TEXT_CHANGED", B + "POSITION_CHANGED",
				B + "TRACK_CHANGED", B + "ERROR");
		controller = Robolectric.buildService(AudioService.class).create();
		// onBind returns a ServiceBinder, and its reference leads to the service instance the
		// tests call directly.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(null)).reference.get();
	}

	private Playlist shippedList() {
		Playlist.Expander expander = new Playlist.Expander(app);
		expander.id = ID;
		return expander.withTracks(app, R.array.Audio616419_track_files, R.array.Audio616419_track_titles,
				R.array.Audio616419_track_descriptions, R.array.Audio616419_track_types).build();
	}

	/** As the screen's playTrack does. */
	private void playTrack(int index) {
		// Keeps a playlist the service already holds, so later calls play from the same list
		// object.
		service.setPlaylist(service.getPlaylist() != null ? service.getPlaylist() : shippedList());
		service.playlistIndex = 0;
		service.setPlayOnLoad(false);
		send(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(X + "TRACK_INDEX", index));
	}

	private void send(Intent intent) {
		// Each command gets a new start id.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private void send(String action) {
		send(new Intent(action, null, app, AudioService.class));
	}

	private String nextState() throws InterruptedException {
		// await drops the broadcasts before the one it returns, so calls in a row read the states
		// in the order they were sent.
		return broadcasts.await(B + "STATE_CHANGED").getStringExtra(X + "STATE");
	}

	private void playToTheEnd() {
		// Exactly the 3000 ms length every source is given, so the current track reaches its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
	}

	@Test
	public void playPauseResumeSeekNextPreviousAndStop() throws Exception {
		playTrack(1);
		assertEquals("Preparing", nextState());
		broadcasts.await(B + "TRACK_CHANGED");
		assertEquals("High Tone", broadcasts.await(B + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(X + "NOW_PLAYING_TEXT"));
		assertEquals("Playing", nextState());
		assertEquals("High Tone", service.getTrackTitle());
		assertEquals(3000, service.getDuration());

		send(service.getPauseAction());
		assertEquals("Paused", nextState());
		playTrack(1);
		assertEquals("Playing", nextState());
		// A seek is broadcast as POSITION_CHANGED, with the new position in SEEK_POSITION.
		service.seekTo(1000);
		assertEquals(1000, broadcasts.await(B + "POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", -1));
		assertEquals(1000, service.getPosition());

		send(service.getNextAction());
		assertEquals("Preparing", nextState());
		assertEquals("Playing", nextState());
		assertEquals("Low Tone", service.getTrackTitle());
		send(service.getPrevAction());
		assertEquals("Preparing", nextState());
		assertEquals("Playing", nextState());
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		send(service.getStopAction());
		assertEquals("Stopped", nextState());
		assertFalse(service.hasTrack());
		// With no track, the duration reads -1.
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void atATrackEndItMovesOnByTheRepeatMode() throws Exception {
		playTrack(1);
		// With ONE_TRACK, the end of the track replays the same index, 1.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertEquals("Preparing", nextState());
		assertEquals("Playing", nextState());
		playToTheEnd();
		assertEquals("Preparing", nextState());
		assertEquals("Playing", nextState());
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		// With ALL_TRACKS, the end moves on to the next track, Low Tone.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playToTheEnd();
		assertEquals("Preparing", nextState());
		assertEquals("Playing", nextState());
		assertEquals("Low Tone", service.getTrackTitle());

		// With repeat off, one more track plays and the end after it stops the player.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playToTheEnd();
		assertEquals("Preparing", nextState());
		assertEquals("Playing", nextState());
		playToTheEnd();
		assertEquals("Stopped", nextState());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void aTrackDownloadedToTheCachePlaysFromItsFile() throws Exception {
		// The address never has to answer: the cached file is played, which isStreaming returning
		// false confirms.
		String url = "http://127.0.0.1:9/song.wav";
		// getPath builds its paths under this static directory, so the file created below sits in
		// the app's cache directory.
		AudioCacheMap.directory = app.getCacheDir().getPath();
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setFileName(url, "song.wav");
		cache.setDownloaded(url, true);
		new File(cache.getPath(url)).createNewFile();
		// Registered under audio_cache.dat for the service to find; the finally block unregisters
		// it so other tests do not see it.
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		try {
			Playlist list = new Playlist.Expander("web", "Web").addTracks(new String[] {url}, new String[] {"Song"},
					new String[] {""}, new String[] {"url"}).build();
			service.setPlaylist(list);
			send(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(X + "TRACK_INDEX", 0));
			assertEquals("Preparing", nextState());
			assertEquals("Playing", nextState());
			assertFalse(service.isStreaming());
		} finally {
			AudioCacheService.registerCacheMap("audio_cache.dat", null);
		}
	}

	@Test
	public void playOfAListTheServiceLacksLoadsItThroughItsManagerFirst() throws Exception {
		// Writes the list where the manager's load intent will read it.
		new Playlist.Loader(shippedList()).writeFile(app, "Audio616419_playlist.json");
		Intent load = Audio616419_PlaylistManager.createLoadIntent(app, "Audio616419_playlist.json");
		// The service holds no playlist, so this PLAY carries the list's id, its manager's prefix
		// and a PendingIntent to load it. The service starts the manager instead of playing, and
		// its playlist stays null until the manager runs.
		send(new Intent("com.normeria.mpokorahitz.audio.action.PLAY", null, app, AudioService.class)
				.putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYER_TYPE", 0).putExtra(X + "PLAYLIST_ID", ID)
				.putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio616419_PlaylistManager.getActionPrefix())
				.putExtra(X + "TITLE", "High Tone")
				.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
		assertNull(service.getPlaylist());

		// The system starts the manager with the load intent the service sent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), started.getAction());
		// Runs the manager with the intent the service started. The manager loads the file, and
		// only then does the service prepare and play track 1.
		Robolectric.buildService(Audio616419_PlaylistManager.class, started).create().startCommand(0, 1);
		assertEquals("Preparing", nextState());
		assertEquals("Playing", nextState());
		assertEquals(ID, service.getPlaylist().id);
		assertEquals("High Tone", service.getTrackTitle());
	}
}

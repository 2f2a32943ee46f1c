package com.normeria.mpokorahitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Drives a playlist screen as a user does, with the app's services run by the test host and its
 * web entries served by a {@link TestServer}.
 */
abstract class ScreenTest<T extends Activity> {
	private final Class<T> type;
	private final int[] trackArrays;
	TestServer server;
	StartedServices host;
	ActivityController<T> controller;
	T screen;

	/** The screen and its track arrays: types, files, titles and descriptions. */
	ScreenTest(Class<T> type, int... trackArrays) {
		this.type = type;
		this.trackArrays = trackArrays;
	}

	@Before
	public void setUp() throws Exception {
		// The device's part: every source plays for a minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		server = new TestServer("3,1,5,32,2,128,Now Song");
		host = new StartedServices(StartedServices.ALL_SERVICES);
	}

	@After
	public void tearDown() {
		host.stopAll();
		server.stop();
		ServedArrays.arrays.clear();
	}

	/** Gives the screen a list whose entries are "type file title", "{base}" standing for the test server. */
	void serve(String... tracks) {
		String[][] columns = new String[3][tracks.length];
		for (int i = 0; i < tracks.length; i++) {
			String[] parts = tracks[i].replace("{base}", server.base).split(" ", 3);
			for (int c = 0; c < 3; c++) {
				columns[c][i] = parts[c];
			}
		}
		for (int c = 0; c < 4; c++) {
			ServedArrays.arrays.put(trackArrays[c], columns[Math.min(c, 2)]);
		}
	}

	/** Starts the screen as the launcher does. */
	void start(Intent intent) {
		controller = Robolectric.buildActivity(type, intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		screen = controller.get();
	}

	/** Starts the screen and waits until it has handed its list to the audio service. */
	void launch(Intent intent) {
		start(intent);
		waitFor(() -> service().getPlaylist() != null);
	}

	void waitFor(BooleanSupplier done) {
		host.runUntil(done);
	}

	AudioService service() {
		return host.get(AudioService.class);
	}

	void waitForState(AudioService.PlayerState state) {
		waitFor(() -> service().getPlayerState() == state);
	}

	ViewGroup rows() {
		return (ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	String row(int position) {
		return ((TextView) rows().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) {
		screen.findViewById(id).performClick();
	}

	/** Long-presses a row and picks the menu item of the group; false when the menu does not offer it. */
	boolean pick(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		rows().getChildAt(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				return true;
			}
		}
		return false;
	}

	Dialog infoDialog() {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Closes the info dialog as its button does. Robolectric prepares a managed dialog only when it
	 * creates it, so the test has the next one made anew.
	 */
	void close(Dialog info) {
		info.dismiss();
		screen.removeDialog(2);
	}

	static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	Menu optionsMenu() {
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	boolean spinning() {
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		return refresh != null && refresh.getActionView() != null;
	}

	SharedPreferences preferences() {
		return screen.getSharedPreferences("com.normeria.mpokorahitz.AudioActivity", Context.MODE_PRIVATE);
	}

	CacheItem cached(String file) {
		return AudioCacheService.getCacheMap("audio_cache.dat").getItem(server.base + file);
	}

	/** Shuffles a list of seven tracks and taps the first row: the rows shown were the list's new order. */
	void shuffleAndTapTheFirstRow(String asset) {
		String[] tracks = new String[7];
		for (int i = 0; i < tracks.length; i++) {
			tracks[i] = "asset " + asset + " Track " + i;
		}
		serve(tracks);
		launch(new Intent());
		waitFor(() -> rows() != null && rows().getChildCount() == tracks.length);
		click(R.id.indicator_shuffle);
		String[] shown = new String[tracks.length];
		for (int i = 0; i < tracks.length; i++) {
			shown[i] = row(i);
		}
		rows().getChildAt(0).performClick();
		waitForState(AudioService.PlayerState.Playing);
		assertEquals(shown[0], service().getTrackTitle());
		for (int i = 0; i < tracks.length; i++) {
			assertEquals(service().getPlaylist().getItem(i).title, shown[i]);
		}
	}

	/** Plays the first row, then drives Pause, Play, Next, Previous, the seek bar and Stop. */
	void driveControlBar(String first, String second) {
		rows().getChildAt(0).performClick();
		waitForState(AudioService.PlayerState.Playing);
		click(R.id.pause);
		waitFor(() -> service().isPaused() && shown(R.id.play));
		click(R.id.play);
		waitFor(() -> service().isPlaying() && shown(R.id.pause));
		assertEquals(first, service().getTrackTitle());

		click(R.id.next);
		waitFor(() -> second.equals(text(R.id.track_title)) && service().isPlaying());
		click(R.id.prev);
		waitFor(() -> first.equals(text(R.id.track_title)) && service().isPlaying());
		assertTrue(rows().getChildAt(0).isActivated());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		assertEquals("0:30", text(R.id.time_current));
		waitFor(() -> service().getPosition() >= 30000 && service().getPosition() < 31000);

		click(R.id.stop);
		waitForState(AudioService.PlayerState.Stopped);
		waitFor(() -> shown(R.id.play));
	}

	/**
	 * Drives the row actions on a launched screen whose list is "url {base}/one.wav First" and
	 * "url {base}/slow.wav Slow"; returns the cached file of the first.
	 */
	File driveRowActions() {
		waitFor(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null);
		assertFalse(pick(0, 13));
		assertFalse(pick(0, 19));

		assertTrue(pick(0, 11));
		waitFor(() -> service().isPlaying());
		assertFalse(service().isStreaming());
		File file = new File(AudioCacheService.getCacheMap("audio_cache.dat").getPath(server.base + "/one.wav"));
		assertEquals(4, file.length());

		assertTrue(pick(0, 19));
		waitFor(() -> !file.exists() && !cached("/one.wav").persistent);
		assertTrue(pick(0, 12));
		waitFor(() -> file.exists() && cached("/one.wav").persistent);
		assertTrue(pick(0, 15));

		assertTrue(pick(1, 12));
		waitFor(() -> cached("/slow.wav").state == CacheItem.CacheState.DOWNLOADING);
		assertTrue(pick(1, 13));
		waitFor(() -> cached("/slow.wav").state == CacheItem.CacheState.CANCELLED);

		assertTrue(pick(1, 14));
		waitFor(() -> "Slow".equals(service().getTrackTitle()) && service().isPlaying());
		assertTrue(service().isStreaming());
		assertTrue(pick(1, 16));
		waitForState(AudioService.PlayerState.Paused);
		assertFalse(pick(1, 16));
		assertTrue(pick(1, 14));
		waitForState(AudioService.PlayerState.Playing);
		service().seekTo(20000);
		waitFor(() -> service().getPosition() >= 20000);
		assertTrue(pick(1, 18));
		waitFor(() -> service().getPosition() < 1000);
		assertTrue(pick(1, 17));
		waitForState(AudioService.PlayerState.Stopped);
		assertFalse(pick(1, 17));
		return file;
	}
}

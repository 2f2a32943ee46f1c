/*
 * Runs a track list screen with a play/pause/seek control bar, steering playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or loaded and expanded by the playlist manager service. That service
 * hands the playlist back through a static slot plus a local broadcast, after which the activity
 * syncs it into the audio service and saves it to a file on stop. onStart binds both services and
 * registers three local receivers, and onStop undoes all of it. Shuffle and repeat modes live in a
 * shared preferences file and are mirrored into both playlists and the indicator icons.
 */
package com.normeria.mpokorahitz;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's context menu and track
 * click listener; refreshList passes this activity to the adapter constructor for all three roles.
 */
public class Audio616419 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
	PlaylistAdapter.TrackClickListener
{
	/*-----------------------------------------------------------------------------
	|	Menu handling.
	\---------------------------------------------------------------------------*/

	@Override
	protected final void applyControlColors(int accentColor, int primaryDarkColor)
	{
		// -1 means no accent was supplied; the control bar background then keeps its current color
		// while the other controls are still recolored below.
		if (accentColor != -1)
		{
			controlsBackgroundColor = accentColor;
			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(controlsBackgroundColor);
		}
		// The primary dark color, not the accent, is passed as applyThemeColors' accent; a -1
		// there makes that method resolve the color from the toolbar theme instead.
		applyThemeColors(primaryDarkColor);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu cm, int position)
	{
		// Each entry uses the row position as its item id and a group id per action (1 ringtone, 2
		// notification, 3 alarm, 4 share, 6 track info); onContextItemSelected switches on the
		// group and reads the position back from the item id.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				cm.setHeaderTitle(item.title);
				cm.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				// With no item at this index only the generic header is set, but the sound and
				// share entries below are still added for the position.
				cm.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both its flag and a device that reports a phone type; see
			// canUseRingtone.
			if (ringtoneMenuEnabled && canUseRingtone())
				cm.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				cm.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				cm.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				cm.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio616419_activity_title);
	}

	@Override
	protected final boolean isAdEnabled()
	{
		// adHelper is static, so every instance of this activity queries the same helper.
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdLoader.show(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public final void onTrackClick(int position)
	{
		// A negative position is dropped here so playTrack never sets a negative current index.
		if (position < 0)
			return;
		playTrack(position);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Return from the system write-settings screen: if access is now held, the request saved
		// by requestWriteSettingsPermission continues to the storage permission step; otherwise
		// the saved type and position are reset to -1.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionPosition != -1)
					requestRingtonePermission(pendingPermissionType, pendingPermissionPosition);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		}
		// The base class still sees every result, including the write-settings one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play)
		{
			// Play hands the service this activity's playlist and asks for the playlist's current
			// index, or index 0 when there is no playlist; without a bound service the tap does
			// nothing.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playlistIndex = 0; // reset to initial
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.normeria.mpokorahitz.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				// PLAYER_TYPE 0 is the same value onStart uses when it first binds the service.
				intent.putExtra("com.normeria.mpokorahitz.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (id == R.id.pause)
		{
			// Pause and stop are only sent through a bound service; before onServiceConnected
			// these taps are ignored.
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// Prev and next go through the service only when it holds this same playlist;
			// otherwise only the local current index moves and the rows are redrawn, with no
			// playback started.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The toggle reads the stored preference rather than the playlist field, so the
			// preference file decides which way the switch goes.
			if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// new mode.
			switch (loadRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// result stays true for every handled group; only unmatched groups are passed to the base
		// class.
		boolean result = true;
		// The item id carries the row position set when the menu was built, so -1 means there is
		// no row to act on.
		int position = item.getItemId();
		if (position == -1)
		{
			// Bad position or no options defined.
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
			// Groups 1 to 3 share one path: with write-settings access the storage permission step
			// runs directly, otherwise the write-settings dialog comes first; the group number is
			// kept as the later permission request code.
			case 1: // ringtone
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;

			case 2: // notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;

			case 3: // alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				break;

			case 4: // share
				if (shareMenuEnabled)
				{
					// intent stays null when the playlist or the item is missing, so a toast is
					// shown and no share sheet opens.
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem listItem = playlist.getItem(position);
						if (listItem != null)
						{
							// Builds the share text from title, artist, album, year and optionally
							// the URI; an empty result falls back to the default name for
							// selectedIndex.
							String text = buildTrackLabel(listItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, PlayerUtils.getDefaultName(this, selectedIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							// Selected list item does not exist.
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// Playlist was empty or not found.
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;

			case 6: // Track Info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// The item is parked in pendingItem because onPrepareDialog for
						// DIALOG_GET_TRACK_INFO reads it there to choose and start the metadata
						// load.
						pendingItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			// Download-then-play only applies to downloadable items that are not live streams;
			// other items are ignored silently.
			case 11: // download, then play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						// Each PendingIntent gets a fresh request code from RequestCodes.next,
						// because intents that differ only in extras would otherwise match an
						// existing PendingIntent and reuse it.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.normeria.mpokorahitz.audio.action.PLAY", null, this,
							AudioService.class);
						playIntent.putExtra("com.normeria.mpokorahitz.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.normeria.mpokorahitz.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.normeria.mpokorahitz.extra.PLAYLIST_ID", currentPlaylist.id);
						// The play intent carries everything AudioService needs to play this
						// position after the download: track index, player type, playlist id,
						// manager action prefix and, when present, the title.
						playIntent.putExtra("com.normeria.mpokorahitz.extra.PLAYLIST_MANAGER_PREFIX",
							Audio616419_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.normeria.mpokorahitz.extra.TITLE", title);
						// A nested PendingIntent that loads PLAYLIST_FILENAME through the playlist
						// manager is attached, so the playlist can be reloaded when the play
						// intent runs.
						Intent loadIntent = Audio616419_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.normeria.mpokorahitz.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service gets the PendingIntent directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts
							// the service.
							if (cacheService != null)
							{
								// The cache service is running.
								cacheService.queueDownload(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								// The cache service is NOT running.
								Intent cacheIntent = new Intent("com.normeria.mpokorahitz.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.normeria.mpokorahitz.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.normeria.mpokorahitz.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.normeria.mpokorahitz.extra.AUTOPLAY_INTENT",
									playPendingIntent);
								startService(cacheIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12: // start download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable())
					{
						// Plain download skips live items and, unlike group 11, passes AUTOPLAY
						// false when the cache service has to be started by intent.
						if (!audioItem.source.isLive())
						{
							if (cacheService != null)
							{
								// The cache service is running.
								cacheService.download(audioItem.uri);
							}
							else
							{
								// The cache service is NOT running.
								Intent cacheIntent = new Intent("com.normeria.mpokorahitz.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.normeria.mpokorahitz.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.normeria.mpokorahitz.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;

			case 13: // cancel download
				// Cancel only works through a bound cache service; with none bound the selection
				// is ignored.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;

			case 14: // stream
			case 15: // play
				// Stream and play are the same action here, and playTrack chooses nothing by the
				// group.
				playTrack(position);
				break;

			case 16: // pause
				// Pause and stop act only when the service holds this playlist and the row is its
				// active item, so another row's menu cannot stop a different track.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveItem(position))
				{
					audioService.playlistIndex = 0; // reset to initial
					audioService.setPlayOnLoad(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveItem(position))
				{
					audioService.playlistIndex = 0; // reset to initial
					audioService.setPlayOnLoad(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				break;

			case 18: // reset
			{
				// done records whether anything was reset, so the rows are redrawn only when
				// something changed.
				boolean done = false;
				if (audioService != null && playlist != null)
				{
					// For the active item the service seeks to 0 and the cached progress is
					// zeroed; for any other row only the cached progress is zeroed, which needs
					// the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveItem(position))
					{
						done = true;
						audioService.playlistIndex = 0; // reset to initial
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(position), 0);
					}
					else if (cacheService != null)
					{
						done = true;
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					if (done)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			break;

			case 19: // delete from cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// A bound cache service deletes directly; otherwise a DELETE intent with
						// the item URI starts the service.
						if (cacheService != null)
						{
							cacheService.deleteFromCache(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.normeria.mpokorahitz.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.normeria.mpokorahitz.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers the receivers, and onCreate
		// always runs before onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		initToolbar(R.string.Audio616419_activity_title);

		// Inflate the music controls.
		ViewStub stub = findViewById(R.id.music_controls);
		// NO_ID leaves the inflated root with the id its own layout declares; a null inflate
		// result hides the stub.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// recyclerView is dereferenced without a check in onClick, setShuffleMode, playTrack and
		// the receivers, so the content layout must contain R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// selectedIndex supplies the default name used in share text when no track label is
		// available.
		if (selectedIndex == -1)
			selectedIndex = PlayerUtils.getDefaultIndex(this);

		boolean hasTrackInfo = false;
		// Restores the dialog and status state written by onSaveInstanceState; hasTrackInfo
		// becomes true when an info dialog was showing or a metadata load was pending.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWINGTRACKINFO);
			hasTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString(BUNDLE_LASTBAD7HTML);
			pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTINGTRACKINFO);
			if (pendingItem != null)
				hasTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACKINFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUSTEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			// These three flags are restored here so the refresh menu item and its spinner survive
			// recreation.
			progressStartPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack defaults to -1; a non-negative value is played and cleared by
			// refreshList or onServiceConnected, whichever first finds both a playlist and a
			// service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;
		// When the manager is not already loading, an expandable playlist is requested from the
		// manager service and a non-expandable one is built right here.
		if (!Audio616419_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio616419_track_types,
				R.array.Audio616419_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The one-day maximum age is replaced by 0 when track info was showing or pending;
				// the load result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				loadPlaylist(!showingTrackInfo && !hasTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			}
			else
			{
				// Build the playlist directly from the resource arrays.
				Playlist.Expander expander = new Playlist.Expander(this);
				// Uses the same id string as expandPlaylist, so both build paths describe the same
				// playlist.
				expander.id = "Audio616419/playlist_1060979_612866_616419";
				Playlist.Expander tracks = expander.withTracks(this, R.array.Audio616419_track_files,
					R.array.Audio616419_track_titles, R.array.Audio616419_track_descriptions,
					R.array.Audio616419_track_types);
				tracks.type = Playlist.PlaylistType.AUTOMATIC;
				tracks.shuffleMode = loadShuffleMode();
				tracks.repeatMode = loadRepeatMode();
				tracks.className = getClass().getName();
				// Built synchronously with the stored shuffle and repeat modes, so refreshList can
				// show it at once.
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
			// A load is already running: on a fresh start the expandable flags are recomputed, and
			// an ongoing expansion starts the spinner now or defers it through
			// progressStartPending until the menu exists.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio616419_track_types,
					R.array.Audio616419_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio616419_PlaylistManager.isExpanding(this))
			{
				// Start progress now; onCreateOptionsMenu activates the menu item if it is not available yet.
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.show(this, findViewById(R.id.contentAdLayout));

		// The display rotation at creation is kept in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 makes applyThemeColors take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * With accent -1 the toolbar theme's primary color becomes the accent, but only if the theme
	 * attribute resolves; otherwise accentColor keeps its previous value.
	 */
	private void applyThemeColors(int accent)
	{
		if (accent == -1)
		{
			int attribute = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (attribute != 0)
			{
				Context toolbarContext = ThemeHelper.getThemedContext(this, attribute);
				accent = ThemeHelper.getPrimaryColor(toolbarContext);
				accentColor = accent;
			}
		}
		else
			accentColor = accent;
		// iconColor starts as the accent and is replaced by the theme's icon color for that accent
		// when a toolbar theme exists; the shuffle and repeat icons use it for their off state.
		iconColor = accentColor;
		int toolbarTheme = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			iconColor = ThemeHelper.getIconColor(ThemeHelper.getThemedContext(this, toolbarTheme),
				accentColor);
		// Play, pause, prev, next and both time labels take the accent, matching the on-state
		// colors the indicator methods use.
		ImageView iv = findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView tv = findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(accentColor);
		tv = findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(accentColor);
		iv = findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		tv = findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(accentColor);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		// Managed dialogs are created once per id, and onPrepareDialog runs before each show;
		// removeDialog discards one so the next showDialog builds it again.
		switch (id)
		{
			case DIALOG_GET_TRACK_INFO:
				result = new ProgressDialog(this);
				((ProgressDialog)result).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)result).setIndeterminate(true);
				// Cancelling the progress dialog stops the metadata task and clears the pending
				// item; it also removes the dialog, but only when a task exists.
				result.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						// User canceled the operation. If there is a metadata task, cancel it.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
			break;

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so onPrepareDialog can fill its fields and
				// onSaveInstanceState can read the scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							// Both OK and cancel clear showingTrackInfo, so a later state save
							// does not bring the dialog back.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			break;

			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_GET_TRACK_INFO:
			{
				// The load depends on the item: non-live asset items are read from the app's
				// assets, other non-live items are read from their URI, and live items are fetched
				// by MetadataFetchTask.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (!item.source.isLive())
					{
						// Preparing for local asset or stream load.
						pendingItem = item;
						// The callback delivers the result for this item; showTrackInfo later
						// clears metadataTask and pendingItem.
						Audio616419TrackInfoCallback callback = new Audio616419TrackInfoCallback(this, item);
						if (item.isAsset())
						{
							AssetLoadTask assetTask = new AssetLoadTask(callback);
							metadataTask = assetTask;
							try
							{
								String uri = item.uri;
								// A non-empty playlist.folder prefixes the asset path; folder
								// "music" and uri "a.mp3" open "music/a.mp3". playlist must be
								// non-null whenever an asset item is pending.
								String playlistFolder = playlist.folder;
								if (playlistFolder != null && !"".equals(playlistFolder))
									uri = playlistFolder + "/" + uri;

								assetTask.execute(getAssets().openFd(uri));
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the pending state is cleared and
								// a runnable built with the item is posted instead of starting a
								// task.
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new Audio616419ShowInfoRunnable(this, item));
							}
						}
						else
						{
							StreamLoadTask streamTask = new StreamLoadTask(callback);
							metadataTask = streamTask;
							streamTask.execute(item.uri);
						}
					}
					else
					{
						// Preparing for radio station load.
						if (isDifferentFromLastBad(item.uri))
						{
							// A live URL equal to lastBadUrl is not fetched again; the dialog is
							// given empty metadata at once instead.
							pendingItem = item;
							MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio616419TrackLoadListener(this, item));
							metadataTask = fetchTask;
							fetchTask.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
				}
				else if (handler != null)
				{
					// No pending item, as after a restore without one, posts the error runnable
					// instead.
					handler.post(new Audio616419ErrorRunnable(this));
				}
			}
			break;

			case DIALOG_TRACK_INFO:
				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, divider and text only when the value is non-empty, and hides all
				// three otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Set dialog text for each field.
					TextView tv = trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						// An empty or null title shows the track_has_no_title text rather than a
						// blank line.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							tv.setText(trackInfoTitle);
						else
							tv.setText(getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the view is laid out with the
							// new text; trackInfoScrollY is the saved position, or 0 for a newly
							// fetched track.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// Option will appear on the Action Bar as an Action View.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Don't show the option, and don't reserve space on the Action Bar.
			menu.removeItem(R.id.share);
		}
		// needRefreshAction decides whether the refresh item exists; refreshMenuItem is kept for
		// show and hideRefreshAction, and a spinner requested before the menu existed starts here.
		if (needRefreshAction)
		{
			// Remember where the menu item is, so we can start and stop the progress indicator.
			// Note: This may be null.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The inflater and menu are passed on to the base class to complete the menu.
		return super.finishOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy()
	{
		// Cleanup task and list.
		if (metadataTask != null)
		{
			// The running metadata task is cancelled so its callback does not reach a destroyed
			// activity.
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkHandler != null)
			blinkHandler.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// This entry only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The scroll position and player state go to preferences first, then the manager
				// is asked to rebuild the playlist from the resources.
				savePlaylistState();
				expandPlaylist();
				break;

			case R.id.repeat_mode_all:
				// Without a playlist the repeat entries return false, which passes them to the
				// base handler instead.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					result = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					result = false;
				break;

			case R.id.share:
			{
				String text = "";
				// While the service has a track, its title is used unless it equals the no_track
				// placeholder, and the item URI is appended after a space when the item allows
				// showing it.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShowUri())
					{
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a track in the service, the playlist's current item is labelled with
					// buildTrackLabel; an empty result falls back to the default name.
					text = buildTrackLabel(playlist.getCurrentItem());
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, PlayerUtils.getDefaultName(this, selectedIndex));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			}
			break;

			case R.id.shuffle_mode_off:
				// result is set to false after the mode changes, so the base handler also receives
				// these items.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				result = false;
				break;
		}
		if (!result)
			result = super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				// The checked submenu entry follows the stored mode, not the playlist field.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				item = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// repeat_mode_off is the preset for any value the switch does not match.
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = sub.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// The request codes 1 to 3 are the sound types passed by requestRingtonePermission;
			// empty results mean the request was cancelled, and setAsSound uses the position saved
			// before the request.
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending type and position are cleared after every result, granted or not.
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists refresh on restart: an EXPANDED status triggers a new
		// expansion, a SAVED status reloads the file if it is at most a day old, and other
		// statuses do nothing.
		if (playlistExpandable)
		{
			AdLoader.resume();
			PlaylistStatus playlistStatus = Audio616419_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				// Look for track changes or additions/deletions.
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// pendingItem is written only when non-null, so getParcelable returns null on restore and
		// no metadata load restarts.
		if (pendingItem != null)
			savedInstanceState.putParcelable(BUNDLE_GETTINGTRACKINFO, pendingItem);
		savedInstanceState.putString(BUNDLE_LASTBAD7HTML, lastBadUrl);
		savedInstanceState.putBoolean(BUNDLE_SHOWINGTRACKINFO, showingTrackInfo);
		// The scroll position is read from the live view only while the info dialog is showing;
		// otherwise the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save the scrolling position.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(BUNDLE_TRACKINFO_SCROLLY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(BUNDLE_TRACKINFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(BUNDLE_TRACKINFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(BUNDLE_TRACKINFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(BUNDLE_TRACKINFO_YEAR, trackInfoYear);
		savedInstanceState.putString(BUNDLE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(BUNDLE_TRACKINFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
		savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(BUNDLE_STATUSTEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		// onStart runs each time the activity becomes visible, so every binding and registration
		// below is guarded against doing it twice.
		super.onStart();

		// Apply preferences.
		playerType = PodcastPreferences.getPlayerPreference(this);

		// serviceBinding prevents a second bind while the first is pending; onStop resets it.
		if (!serviceConnected && !serviceBinding)
		{
			// serviceBinding is set before bindService, and onServiceConnected later sets
			// serviceConnected.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.normeria.mpokorahitz.audio.action.START", null, this,
				AudioService.class);
			serviceIntent.putExtra("com.normeria.mpokorahitz.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Binds with BIND_AUTO_CREATE; cacheServiceBound only turns true in onServiceConnected,
		// which also starts the cache sync task.
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Receivers are registered with LocalBroadcastManager, so only broadcasts from inside this
		// app arrive; onStop unregisters them and sets each field back to null.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.normeria.mpokorahitz.broadcast.STATE_CHANGED");
			filter.addAction("com.normeria.mpokorahitz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.normeria.mpokorahitz.broadcast.POSITION_CHANGED");
			filter.addAction("com.normeria.mpokorahitz.broadcast.TRACK_CHANGED");
			filter.addAction("com.normeria.mpokorahitz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.normeria.mpokorahitz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.normeria.mpokorahitz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.normeria.mpokorahitz.Audio616419.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.normeria.mpokorahitz.Audio616419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.normeria.mpokorahitz.Audio616419.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.normeria.mpokorahitz.Audio616419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.normeria.mpokorahitz.Audio616419.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Sync up progress bar, time, and status bar with the audio service
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved to PLAYLIST_FILENAME unless the manager is already
		// saving.
		if (playlistExpandable && !Audio616419_PlaylistManager.isSaving(this))
			savePlaylistToFile();

		// Cancel the cache sync task.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the audio service connection, also one still pending or disconnected.
		if (serviceConnected || serviceBinding)
		{
			// unbindService is called for a bind that is still pending as well, and both flags are
			// reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBinding = false;
		}

		// The cache reference is dropped with the binding, so context actions fall back to
		// starting the cache service by intent.
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheService = null;
		}

		// Remove the receivers.
		if (audioServiceReceiver != null)
		{
			// Each receiver is unregistered with the same manager it was registered with.
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clean up references.
		trackTitleView = null;
		// seekBar is nulled so progressUpdater and the position broadcasts stop writing to it;
		// updateSeekBar looks it up again.
		seekBar = null;

		// Hide the progress icon.
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is keeping the activity's non-configuration state.
		configChangeRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/*-----------------------------------------------------------------------------
	|	Custom methods.
	\---------------------------------------------------------------------------*/

	private void expandPlaylist()
	{
		// Expand the playlist.
		Intent intent = new Intent("com.normeria.mpokorahitz.Audio616419.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio616419_PlaylistManager.class);

		// The manager receives a descriptor holding the id, type, stored modes and class name, and
		// the EXPAND intent carries the resource array ids, the file name and a
		// save-after-expanding flag.
		Playlist.Expander expander = new Playlist.Expander(this);
		expander.id = "Audio616419/playlist_1060979_612866_616419";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		// setCurrentPlaylist is the static slot that PlaylistManagerReceiver reads back with
		// getCurrentPlaylist.
		Audio616419_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio616419_track_files);
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio616419_track_titles);
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio616419_track_descriptions);
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio616419_track_types);
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
		// hideRefreshAction.
		showRefreshAction();
	}

	private boolean isDifferentFromLastBad(String url)
	{
		// Check properties without locking.
		if (url != null && !url.equals(lastBadUrl))
			return true;
		// A null URL counts as not different, so no fetch is started for it.
		return false;
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only if the audio service holds the same playlist as this activity.
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the share label. Title "Song", artist "Ann", no album, year "1999" gives "Song (Ann,
	 * 1999)"; a URI is appended when the item shows it; with no title the URI alone is used; the
	 * result is wrapped in listening_to.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String trackName = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isShowUri())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				trackName = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					trackName = item.uri;
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME, passing maxAge for the manager to apply; the
	 * result comes back as a broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.normeria.mpokorahitz.Audio616419.PlaylistManager.action.LOAD", null, this,
			Audio616419_PlaylistManager.class);
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void requestRingtonePermission(final int type, final int position)
	{
		// Remember the parameters.
		pendingPermissionType = type;
		// The type and position are stored because a permission result arrives later in
		// onRequestPermissionsResult, which reads them.
		pendingPermissionPosition = position;

		// Request the permission.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog asks first; Yes requests the storage permission, while No, any
			// other button or cancelling resets the pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user asynchronously.
				// After the user sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE: // No
									pendingPermissionType = -1;
									pendingPermissionPosition = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE: // Yes
									// pendingPermissionType is the same as type unless another
									// request overwrote it while the dialog was open.
									ActivityCompat.requestPermissions(Audio616419.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									break;

								default:
									pendingPermissionType = -1;
									pendingPermissionPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionPosition = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// With storage access already granted, the sound is set at once and the pending fields
			// are reset.
			switch (type)
			{
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionPosition = -1;
		}
	}

	private void requestWriteSettingsPermission(final int type, final int position)
	{
		// Remember the parameters.
		pendingPermissionType = type;
		// Stored here because the answer returns through onActivityResult, which resumes with
		// requestRingtonePermission.
		pendingPermissionPosition = position;

		// Explain why the permission is needed, then open the system settings screen.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE: // No
						{
							pendingPermissionType = -1;
							pendingPermissionPosition = -1;
							break;
						}

						case DialogInterface.BUTTON_POSITIVE: // Yes
						{
							// Opens the system screen for this package;
							// REQUEST_CODE_WRITE_SETTINGS ties the return to onActivityResult.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.normeria.mpokorahitz"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						}

						default:
						{
							pendingPermissionType = -1;
							pendingPermissionPosition = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionPosition = -1;
				}
			});
	}

	private void setAsSound(int position, int type)
	{
		// Setting a sound needs mounted external storage, a valid index and a non-live item; each
		// failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (!item.source.isLive())
					{
						boolean ok = true;
						// A ringtone also needs a device that reports a phone type; notification
						// and alarm sounds do not.
						if (!canUseRingtone() && type == RingtoneManager.TYPE_RINGTONE)
						{
							ok = false;
							// Inform the user.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						if (ok)
						{
							// SetRingtoneService receives the item, the playlist folder and the
							// RingtoneManager type, and reports back through SetRingtoneReceiver
							// broadcasts.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.normeria.mpokorahitz.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.normeria.mpokorahitz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.normeria.mpokorahitz.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
					else
					{
						// soundTypeName throws for any type but alarm, notification or ringtone;
						// every caller here passes one of those.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// Selected list item does not exist.
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// Playlist was empty or not found.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, and commits it to
	 * the shared file synchronously so loadRepeatMode sees it at once.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; -1, meaning none is fully visible, is stored
			// as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(KEY_LIST_INDEX, index);
					if (playlist != null)
					{
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						// KEY_LIST_INDEX, KEY_PLAYER_STATE and KEY_CURRENT_TRACK go to the
						// activity's own preferences, while the shuffle and repeat modes go to the
						// shared PREFERENCES_NAME file through getPlayerPrefs; readers must use
						// the matching file.
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist is handed over through the static slot before the SAVE intent starts the
	 * manager.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.normeria.mpokorahitz.Audio616419.PlaylistManager.action.SAVE", null, this,
			Audio616419_PlaylistManager.class);
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio616419_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			// Only the local list is reshuffled when shuffle turns on; switching to SEQUENTIAL
			// just changes the mode field.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// The service's playlist is updated separately because it may be a different playlist or a
		// different instance.
		Playlist list = null;
		if (audioService != null)
			list = audioService.getPlaylist();
		if (list != null)
		{
			list.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Shuffle the service's list too unless it already matches this one.
				if (playlist != null ? !list.hasSameOrder(playlist) : true)
					list.shuffle();
			}
		}
		// The rows show the list's new order, so a tapped row plays the track it shows.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		// The icon and the stored preference are updated even when no playlist exists.
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type)
	{
		int resId = -1;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
		}
		if (resId != -1)
			return getString(resId);
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		// One listener serves both buttons and tells them apart by the which value; a dismissal
		// goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener)
			.setOnCancelListener(onCancelListener).create().show();
	}

	private SharedPreferences getPlayerPrefs()
	{
		// Shuffle and repeat modes live in this named file, while the list index and player state
		// go to the activity's own preferences.
		return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		// A missing key yields SEQUENTIAL; the stored text is turned back into the enum by name.
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getDefaultShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		// A missing key yields OFF, the same default as the repeat cycle's start.
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getDefaultRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private void showToast(String message)
	{
		if (message == null || message.length() == 0)
			return;
		// One Toast instance is reused, so rapid mode toggles replace its text instead of queueing
		// new toasts.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private void showRefreshAction()
	{
		// If the menu item is not available yet, remember to start progress once it is.
		boolean pending = true;
		// Shows the progress view in the refresh item, or records progressStartPending so
		// onCreateOptionsMenu starts it later.
		if (refreshMenuItem != null)
		{
			pending = false;
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		progressStartPending = pending;
	}

	private void hideRefreshAction()
	{
		// progressStartPending is cleared so a later menu rebuild does not restart the spinner.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		progressStartPending = false;
	}

	/**
	 * Carries the service's current track and player state into a newly loaded playlist, then
	 * gives that playlist to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// Transfer the current index and player state from the service's playlist.
			Playlist oldPlaylist = audioService.getPlaylist();
			// With no playlist in the service there is nothing to copy, and the new playlist is
			// simply handed over.
			if (oldPlaylist != null)
			{
				Playlist.checkState();
				// When the service already holds the very object in the playlist field, the index
				// copy is skipped.
				if (!oldPlaylist.isSameInstance(playlist))
				{
					// A different playlist in the service is left alone, and this method returns
					// without touching the service.
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;
					// The old index is kept if it still names the service's current item;
					// otherwise the item is searched in the new list, first as an item and then by
					// URI. For example, old index 3 is stale and indexOf finds 5, so 5 is used.
					int currentIndex = oldPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(currentIndex),
						audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
						{
							currentIndex = -1;
						}
					}
					// Only set the current item if it appeared in the new list.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The player state is copied whenever the service had a playlist.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// playlistIndex is reset to 0 each time the service gets a new list, the same as at
			// every other setPlaylist here.
			audioService.setPlaylist(newPlaylist);
			audioService.playlistIndex = 0; // reset to initial
		}
	}

	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// If the adapter hasn't been created yet, construct it and apply playlist.
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once with this activity as all three listeners; later calls
			// only swap its playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio616419));
		}
		else
		{
			// The adapter is already created; set the new playlist.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to the saved list index.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Scrolls to the row saved by savePlaylistState, defaulting to row 0.
		if (prefs != null)
		{
			int lastViewedTrackIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(lastViewedTrackIndex);
		}

		// Autoplay only when the service is idle, or paused on a different playlist.
		if (playlist != null && audioService != null)
		{
			// autoPlayTrack is consumed only when a service is bound, and plays only if the
			// service is idle or paused on another playlist; without a service, onServiceConnected
			// handles it.
			if (autoPlayTrack >= 0)
			{
				boolean sameSource = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isPaused() && !sameSource))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Returning here skips the reset below, but the flag is already false on this
				// path.
				if (!autoPlayPending)
					return;
				boolean sameSource = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isPaused() && !sameSource))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up on every call because onStop sets it to null.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Controls are live only while the service holds this playlist; otherwise everything
			// is reset to the idle state further down.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				// Something is playing.
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed from the service when no view is cached, no status is
					// known, or the status is the no_track placeholder.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTrackTitle());

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeCurrent(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTimeTotal(TimeFormatter.format(duration));
					else
						setTimeTotal("0:00");

					// While playing, progressUpdater is scheduled; it reposts itself every
					// UPDATE_PERIOD_MSECS until playback stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, UPDATE_PERIOD_MSECS);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each call; a user drag seeks only while
				// the service plays this playlist, but the time label follows the drag whenever a
				// service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);
								setTimeCurrent(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// In case the playPauseButton has changed sources, force an update.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Update the progress bar to show nothing is playing.
				seekBar.setEnabled(false);
				// The rows are redrawn so no row keeps showing a playing state.
				seekBar.setProgress(0);

				// In case the playPauseButton has changed sources, force an update.
				updatePlayPauseButtons(false);

				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				// Update the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void playTrack(int position)
	{
		// Attempt to start playing the track now.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// The item is read through the adapter so the position matches the row as displayed,
		// including after a shuffle.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItemAt(position) : null;
		if (item != null && audioService != null)
		{
			// Make sure the audio service has the most recent version of the playlist.
			audioService.setPlaylist(playlist);
			// The service gets the latest playlist before the PLAY intent with TRACK_INDEX is
			// sent.
			audioService.playlistIndex = 0; // reset to initial
			audioService.setPlayOnLoad(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.normeria.mpokorahitz.extra.TRACK_INDEX", position);
			startService(intent);

			// Clear the track title view so it is looked up again.
			trackTitleView = null;

			// Before the service is connected, the same PLAY intent is used to bind, and
			// serviceBinding keeps onStart from binding a second time.
			if (!serviceConnected)
			{
				// Bind to the audio service. The play request is still being processed.
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void stopTimeBlink()
	{
		// Stop blinking and leave the current time visible.
		if (blinkHandler != null && timeCurrentView != null)
		{
			// Stops the blinking and leaves the time visible, since the blink may have hidden it.
			blinkHandler.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void setTimeCurrent(String text)
	{
		// Views are looked up lazily and cached; onStop clears only trackTitleView and seekBar.
		if (timeCurrentView == null)
			timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTrackTitle(String text)
	{
		// statusText is stored even when the view is missing, because it is saved in the bundle
		// and compared against the no_track placeholder.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setTimeTotal(String text)
	{
		if (timeTotalView == null)
			timeTotalView = findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	private boolean canUseRingtone()
	{
		boolean result = false;
		// A null telephony manager is treated as capable; only PHONE_TYPE_NONE disables the
		// ringtone option.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			result = true;
		return result;
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) write-settings access is granted at install, so no runtime
		// check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// The pending state is cleared at once; the dialog work is posted to the main-thread
		// handler.
		metadataTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// Inside the runnable the progress dialog is removed, the fields are filled and the
			// info dialog is opened.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the get track info dialog.
					removeDialog(DIALOG_GET_TRACK_INFO);

					// Set up track data for the track info dialog.
					if (metadata == null || metadata == TrackMetadata.empty())
					{
						// Empty or null metadata leaves just the item title and an empty stream
						// status section.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// With a stream title the text becomes the item title, two line breaks,
						// then the stream title.
						String nl = System.getProperty("line.separator");

						if (metadata.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + nl + nl + metadata.getStreamTitle();
						else
							trackInfoTitle = item.title;

						// The status section lists online or offline, current and unique
						// listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast =
							getString(metadata.online != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) +
								nl +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								nl +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								nl +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								nl +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					// Artist, album and year are cleared so a previous track's values do not
					// appear; the description comes from the item and the scroll position returns
					// to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Does what the Play button does.
	 */
	void play()
	{
		// Reuses the Play button's handler; if the layout lacks the button, onClick gets null and
		// returns at once.
		onClick(findViewById(R.id.play));
	}

	/**
	 * The track info has arrived, so nothing is loading for it any more.
	 */
	void clearPendingTrackInfo()
	{
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * The info dialog shows the new track from its top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Handle the Play button.
		playing = playing && isPlayingCurrentPlaylist();
		// Exactly one of the two buttons is visible, and pause shows only while the service plays
		// this playlist.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Handle the Pause button.
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// Update the repeat icon and color.
		ImageView imageView;
		// OFF shows the plain repeat icon in iconColor, ALL_TRACKS the same icon in the accent
		// color, and ONE_TRACK the repeat-one icon in the accent color.
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton;
		// Update the shuffle icon and color.
		imageButton = findViewById(R.id.indicator_shuffle);
		// SHUFFLE only recolors the button to the accent and keeps its current drawable; other
		// modes restore the shuffle icon in iconColor.
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/*-------------------------------------------------------------------------*\
	|	DEFINES
	\*-------------------------------------------------------------------------*/

	// Shared preferences keys.
	private static final String PREFERENCES_NAME = "com.normeria.mpokorahitz.AudioActivity";
	/**
	 * KEY_LIST_INDEX, KEY_PLAYER_STATE and KEY_CURRENT_TRACK are stored in the activity's
	 * preferences, and the two mode keys in PREFERENCES_NAME.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	// Playlist file and maximum age (one day).
	private static final String PLAYLIST_FILENAME = "Audio616419_playlist.json";
	/**
	 * The one-day limit applies to loads in onCreate and onRestart; a load while track info is
	 * pending passes 0 instead.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	// Alert dialogs.
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_GET_TRACK_INFO = 3;

	// Timer update period.
	private static final long UPDATE_PERIOD_MSECS = 1000L;

	// Bundle keys.
	private final static String BUNDLE_GETTINGTRACKINFO = "GettingTrackInfo";
	/**
	 * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
	 */
	private final static String BUNDLE_LASTBAD7HTML = "LastBad7Html";
	private final static String BUNDLE_SHOWINGTRACKINFO = "ShowingTrackInfo";
	private final static String BUNDLE_TRACKINFO_TITLE = "TrackInfoTitle";
	private final static String BUNDLE_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private final static String BUNDLE_TRACKINFO_ARTIST = "TrackInfoArtist";
	private final static String BUNDLE_TRACKINFO_YEAR = "TrackInfoYear";
	private final static String BUNDLE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String BUNDLE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private final static String BUNDLE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
	private final static String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String BUNDLE_STATUSTEXT = "StatusText";

	/**
	 * Matched in onActivityResult to tell the write-settings screen apart from other results.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/*-------------------------------------------------------------------------*\
	|	FIELDS
	\*-------------------------------------------------------------------------*/

	private static boolean keepScreenOn = true;

	// Intent-related.
	private Playlist playlist;
	/**
	 * Inflated with the info dialog; it is null until that dialog has been created.
	 */
	private View trackInfoView;

	// Ad helper.
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
	/**
	 * These flags decide which context and options menu entries appear; all start false.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean shareOptionEnabled = false;

	// local broadcast
	private LocalBroadcastManager broadcastManager;
	/**
	 * Non-null only between onStart and onStop, which keeps registration from happening twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Pending track info item and selected index.
	AudioItem pendingItem;
	/**
	 * -1 until onCreate fills it from PlayerUtils.getDefaultIndex.
	 */
	int selectedIndex = -1;
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	// Colors
	private int accentColor = -536870913;
	/**
	 * Starts at this fixed value and is replaced once applyThemeColors runs.
	 */
	private int iconColor = -536870913;
	private int controlsBackgroundColor;

	// UI.
	private final Handler handler = new Handler();
	/**
	 * The handler is created with the activity on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem; //can be null
	private boolean progressStartPending;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private AudioCacheListener pendingRefreshTask;
	private boolean configChangeRetained;
	private Toast toast = null;
	private int lastRotation = -1; // see Display.Rotation constants: ROTATION_0, ROTATION_90, etc
	boolean showingTrackInfo;
	private String statusText;
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;

	// Control panel widgets.
	private TextView timeCurrentView;
	/**
	 * Cached control bar views, filled lazily by the setters.
	 */
	private TextView timeTotalView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Track info.
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog, kept in fields so they survive recreation through the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Blink handler: toggles the current time while paused.
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current time between visible and invisible; it starts on a Paused state
	 * and stops on Preparing, Stopped, Playing and onDestroy.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Preferences.
	private PlayerPreference playerType = PlayerPreference.STREAM;

	// Android services.
	private AudioService audioService;
	/**
	 * Non-null only while bound; the context menu actions fall back to intents when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;

	// Updates the seek bar and current time once per period while playing.
	private Runnable progressUpdater = new Runnable()
	{
		// Runs on the seek bar's message queue and reposts itself only while the service still
		// reports playing.
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setTimeCurrent(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setTimeCurrent("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(Audio616419.this.progressUpdater, UPDATE_PERIOD_MSECS);
			}
		}
	};

	/**
	 * On connect, this activity and the service end up sharing one playlist object when both
	 * describe the same playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).reference.get();
			serviceConnected = true;
			updateSeekBar();
			// Blink the current time while paused.
			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				if (blinkHandler != null)
					blinkHandler.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by this activity's; a same
				// playlist in the service is adopted instead, keeping its current track and state.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playlistIndex = 0; // reset to initial
						audioService.setPlayOnLoad(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0; // reset to initial
					audioService.setPlayOnLoad(false);
				}
				// Pending autoplay is handled here when the service connects after the playlist
				// already exists.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators are updated from the stored modes after the service is available.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceConnected = false;
		}
	};

	/**
	 * Each connection points the cache service at its file, requests a merge with this screen's
	 * file, and starts a new sync task that onStop cancels.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
			cacheServiceBound = true;
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.requestMerge("Audio616419_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio616419.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is reset; cacheService keeps its reference until onStop.
			cacheServiceBound = false;
			pendingRefreshTask = null;
		}
	};

	// Permissions.
	private int pendingPermissionType = -1;
	/**
	 * -1 in both fields means no sound request is waiting.
	 */
	private int pendingPermissionPosition = -1;

	// Track metadata.
	volatile String lastBadUrl;
	/**
	 * lastBadUrl is volatile and read without a lock in isDifferentFromLastBad; metadataTask is
	 * the running info load, cancelled on dialog cancel and onDestroy.
	 */
	TrackInfoTask metadataTask;

	/*-------------------------------------------------------------------------*\
	|	INNER CLASS: AudioCacheServiceReceiver
	\*-------------------------------------------------------------------------*/

	/**
	 * BroadcastReceiver for changes in the audio cache service state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Cache changes need no handling here.
		}
	}

	/*-------------------------------------------------------------------------*\
	|	INNER CLASS: AudioServiceReceiver
	\*-------------------------------------------------------------------------*/

	/**
	 * Subclass of BroadcastReceiver that receives local broadcasts sent by the audio service to notify the activity
	 * of changes in the audio service state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Every broadcast is dropped unless the service holds this playlist, so another
			// playlist's playback never changes these controls.
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.normeria.mpokorahitz.broadcast.STATE_CHANGED".equals(action))
			{
				String audioServiceStateName = intent.getStringExtra("com.normeria.mpokorahitz.extra.STATE");
				// The STATE extra must name an AudioService.PlayerState constant, because valueOf
				// throws for anything else.
				switch (AudioService.PlayerState.valueOf(audioServiceStateName))
				{
					// Preparing shows the new title and the pause button and resets the position
					// to 0:00.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
					}
					// Stopped resets the bar and blanks the title, unless it already shows the
					// no_track placeholder.
					case Stopped:
					{
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						// In case the playPauseButton has changed sources, force an update.
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					// Playing does a full resync through updateSeekBar, which also restarts the
					// progress updater.
					case Playing:
					{
						updateSeekBar();
						// In case the playPauseButton has changed sources, force an update.
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					// Paused shows the play button and starts blinking the time.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkHandler != null)
							blinkHandler.start();
						break;
					}
					default:
						break;
				}
				// The rows are redrawn after each state change so the active row shows the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.normeria.mpokorahitz.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra moves the bar to 0.
					int curPos = intent.getIntExtra("com.normeria.mpokorahitz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(curPos);
					setTimeCurrent(TimeFormatter.format(curPos));
				}
			}
			else if ("com.normeria.mpokorahitz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.normeria.mpokorahitz.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; after playback has stopped, a real
				// title is replaced by a blank one.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null &&
					audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// Playback is over: show a blank title.
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.normeria.mpokorahitz.broadcast.TRACK_CHANGED".equals(action))
			{
				// No update needed.
			}
			else if ("com.normeria.mpokorahitz.broadcast.ERROR".equals(action))
			{
				// Error messages replace the track title; an error without a message changes
				// nothing.
				String message = intent.getStringExtra("com.normeria.mpokorahitz.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/*-------------------------------------------------------------------------*\
	|	INNER CLASS: CacheSyncTask
	\*-------------------------------------------------------------------------*/

	/**
	 * AsyncTask that runs in the background to synchronize the cache service with the audio service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * activity must be set before execute, because doInBackground reads the playlist and
		 * services through it.
		 */
		Audio616419 activity;

		@Override
		protected Object doInBackground(final Object[] args)
		{
			// Becomes true whenever a cache state changed, so onPostExecute redraws the rows.
			boolean refreshList = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both wifi flags are read once per pass, before the loop.
				boolean wifiEnabled = CachePolicy.isWifiEnabled();
				boolean wifiConnected = CachePolicy.isWifiConnected();

				if (activity.audioService != null)
				{
					// While the audio service is playing a track, its own status takes precedence over the cache.
					boolean sameSource = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// currentItem is AudioItem.empty() when the service plays another playlist;
					// the current-item branches also test sameSource.
					AudioItem currentItem = sameSource ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop stops early when the task is cancelled.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String itemUri = item.uri;
						// audioItemIsCurrent marks the row that the service is playing.
						boolean audioItemIsCurrent = item.isSameAs(currentItem);
						if (activity.cacheService.contains(itemUri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);
							// fileIsValid combines the wifi-enabled flag, a non-empty recorded
							// path and an existing file at the service's path; a persistent item
							// failing the check loses its flag.
							if (cacheItem.persistent)
							{
								boolean fileIsValid = wifiEnabled && activity.cacheService != null &&
									cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
									new File(activity.cacheService.getPath(itemUri)).exists();
								if (!fileIsValid)
								{
									// The file is no longer cached. Get rid of the persistent flag.
									activity.cacheService.setDownloaded(itemUri, false);
									refreshList = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED item with a valid file is marked persistent, and
								// one without a file is reset to NONE.
								boolean fileIsValid = wifiEnabled && activity.cacheService != null &&
									cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
									new File(activity.cacheService.getPath(itemUri)).exists();
								if (fileIsValid)
								{
									// Add the persistent flag, making the cache item local forever.
									activity.cacheService.setDownloaded(itemUri, true);
								}
								else
								{
									// The cached item is missing its file. Remove it from the cache.
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
								refreshList = true;
							}

							// The state is read from the same cacheItem instance fetched before
							// the updates above.
							CacheItem.CacheState cacheState = cacheItem.state;

							// Start queued downloads when connected.
							if (wifiConnected && cacheState == CacheItem.CacheState.QUEUED)
							{
								// Must be 'downloadable' and not 'live' to download.
								if (item.isDownloadable() && !item.source.isLive())
									activity.cacheService.download(item.uri);
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING) && (!sameSource || !audioItemIsCurrent))
							{
								// The item is not the one the audio service is playing.
								activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
								refreshList = true;
							}
						}

						// Reflect the audio service state on the current track.
						if (sameSource && audioItemIsCurrent)
						{
							// The current row takes STREAMING or PLAYING from the service; a
							// paused service gives PAUSED, and any other state leaves the row as
							// it is.
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									state = CacheItem.CacheState.STREAMING;
								else
									state = CacheItem.CacheState.PLAYING;
							}
							else
							{
								// Neither playing nor paused skips this item's status update.
								if (!activity.audioService.isPaused())
									continue;
								state = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus(itemUri, state);
							refreshList = true;
						}
					}
				}
				else
				{
					// Synchronize the cache service without the audio service.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String itemUri = item.uri;
						if (activity.cacheService.contains(itemUri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);
							if (cacheItem.persistent)
							{
								boolean fileIsValid = wifiEnabled && activity.cacheService != null &&
									cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
									new File(activity.cacheService.getPath(itemUri)).exists();
								if (!fileIsValid)
								{
									// The file is no longer cached. Get rid of the persistent flag.
									activity.cacheService.setDownloaded(itemUri, false);
									refreshList = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileIsValid = wifiEnabled && activity.cacheService != null &&
									cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
									new File(activity.cacheService.getPath(itemUri)).exists();
								if (fileIsValid)
								{
									// Add the persistent flag, making the cache item local forever.
									activity.cacheService.setDownloaded(itemUri, true);
								}
								else
								{
									// The cached item is missing its file. Remove it from the cache.
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
								refreshList = true;
							}
						}
					}
				}
			}
			// The boolean is autoboxed, and onPostExecute casts it back.
			return refreshList;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(final Object refreshList)
		{
			// Cancelled tasks do not touch the list, since onStop cancels the task as it tears
			// down.
			if (!isCancelled() && ((Boolean)refreshList).booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/*-------------------------------------------------------------------------*\
	|	INNER CLASS: PlaylistManagerReceiver
	\*-------------------------------------------------------------------------*/

	/**
	 * BroadcastReceiver class that receives local broadcasts to notify the activity of changes in the playlist
	 * manager state.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			boolean audioServiceIsPlayingCurrentPlaylist;
			// PLAYLIST_LOADED adopts the manager's playlist with the stored modes, syncs it into
			// the service, redraws the list and saves it again.
			if ("com.normeria.mpokorahitz.Audio616419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced: true with no service, with a service
				// holding no playlist, or when the service's playlist matches the old one.
				audioServiceIsPlayingCurrentPlaylist =
					!(audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The loaded playlist comes from the manager's static slot, not from the intent.
				Playlist nextPlaylist = Audio616419_PlaylistManager.getCurrentPlaylist();
				if (nextPlaylist != null)
				{
					playlist = nextPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before refreshList, so autoplay in refreshList sees
					// the service's updated playlist.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Save the new playlist.
					savePlaylistToFile();
					// The flag above is also true with no bound service, so the service is checked too.
					if (audioServiceIsPlayingCurrentPlaylist && audioService != null)
					{
						// The service list is set once more here only when the flag was true and a
						// service is bound.
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
					// After the new list is in place, the seek bar and buttons are resynced and
					// the blink restarts if the service is paused.
					updateSeekBar();
					// In case the list has changed sources, force an update.
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						if (blinkHandler != null)
							blinkHandler.start();
					}
				}
			}
			else if ("com.normeria.mpokorahitz.Audio616419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the file could not be loaded, the playlist is rebuilt from the resources
				// instead.
				expandPlaylist();
			}
			else if ("com.normeria.mpokorahitz.Audio616419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same test as for a load, taken before the field is replaced; it is true with no
				// bound service, so the service is checked again below.
				audioServiceIsPlayingCurrentPlaylist =
					!(audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));

				// Expansion results are adopted the same way as a load, except that the playlist
				// is not saved here again.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio616419_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Update the list.
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Set up the audio service with the current playlist.
					if (audioServiceIsPlayingCurrentPlaylist && audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0; // reset to initial
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshAction();
			}
			else if ("com.normeria.mpokorahitz.Audio616419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do once saved.
			}
			else if ("com.normeria.mpokorahitz.Audio616419.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.normeria.mpokorahitz.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// needs action, hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/*-------------------------------------------------------------------------*\
	|	INNER CLASS: SetRingtoneReceiver
	\*-------------------------------------------------------------------------*/

	/**
	 * BroadcastReceiver subclass to receive set ringtone notifications from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Both ringtone outcomes are received while the activity is started, but neither
			// changes the screen.
			final String action = intent.getAction();
			if ("com.normeria.mpokorahitz.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// The ringtone was set.
			}
			else if ("com.normeria.mpokorahitz.SetRingtoneService.ERROR".equals(action))
			{
				// Setting the ringtone failed.
			}
		}
	}

}

package com.normeria.mpokorahitz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: `asset` tracks from the app's assets, the others
 * from their URLs. The screens bind to it, hand it their playlist and send it PLAY, PAUSE, STOP,
 * PREV and NEXT intents; it reports through local broadcasts and shows a notification while
 * playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.normeria.mpokorahitz.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.normeria.mpokorahitz.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.normeria.mpokorahitz.audio.action.STOP";
	private static final String ACTION_PREV = "com.normeria.mpokorahitz.audio.action.PREV";
	private static final String ACTION_NEXT = "com.normeria.mpokorahitz.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.normeria.mpokorahitz.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.normeria.mpokorahitz.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.normeria.mpokorahitz.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.normeria.mpokorahitz.extra.PLAYLIST_LOAD_INTENT";

	private static final String BROADCAST_PREFIX = "com.normeria.mpokorahitz.broadcast.";
	private static final String EXTRA_PREFIX = "com.normeria.mpokorahitz.extra.";

	private static final String CHANNEL_ID = "audio_player";

	/** The running service, for the playlist managers' hooks; touched on the main thread only. */
	private static AudioService instance;

	/** The track to play when the playlist the service waits for is loaded (see setPlayOnLoad). */
	public int playlistIndex;

	private boolean playOnLoad;
	private String awaitedPlaylistId;
	private Playlist playlist;
	/** The track in the player, null when there is none. */
	private AudioItem item;
	/** Whether the track in the player comes over the network. */
	private boolean streaming;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private LocalBroadcastManager broadcastManager;

	/** A playlist manager read this playlist from its file; a play waiting for it starts now. */
	static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && service.isAwaited(loaded)) {
					service.playOnLoad = false;
					service.setPlaylist(loaded);
					service.play(service.playlistIndex);
				}
			}
		});
	}

	/**
	 * A playlist manager expanded this playlist instead of reading it from its file, so it will not
	 * come to onPlaylistLoaded: a play waiting for it is dropped.
	 */
	static void onPlaylistExpanded(final Playlist source) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && service.isAwaited(source)) {
					service.playOnLoad = false;
				}
			}
		});
	}

	private boolean isAwaited(Playlist list) {
		return playOnLoad && list != null && list.id != null && list.id.equals(awaitedPlaylistId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
				stopForeground(true);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * PLAY of TRACK_INDEX in the service's playlist; a paused track resumes. With the id of a
	 * playlist the service does not hold, it first has the list loaded through PLAYLIST_LOAD_INTENT.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			awaitedPlaylistId = playlistId;
			playlistIndex = index;
			playOnLoad = true;
			sendNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				playOnLoad = false;
				sendError(getString(R.string.unable_to_play, intent.getStringExtra(EXTRA_TITLE)));
			}
		} else if (state == PlayerState.Paused && (index == -1 || (playlist != null && AudioItem.isSameItem(playlist.getItem(index), item)))) {
			player.start();
			setState(PlayerState.Playing);
			startForeground(R.id.audio_player_notification, buildNotification());
		} else {
			play(Math.max(index, 0));
		}
	}

	private void play(int index) {
		release();
		if (playlist == null || !playlist.isValidIndex(index)) {
			setState(PlayerState.Stopped);
			sendError(getString(R.string.no_current_track));
			return;
		}
		playlist.setCurrentIndex(index);
		item = playlist.getItem(index);
		streaming = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				// A track downloaded to the audio cache plays from its file.
				AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
				String path = cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : "";
				streaming = !new File(path).exists();
				player.setDataSource(streaming ? item.uri : path);
			}
			setState(PlayerState.Preparing);
			broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
			sendNowPlayingText(item.title);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (mediaPlayer == player) {
			player.start();
			setState(PlayerState.Playing);
			startForeground(R.id.audio_player_notification, buildNotification());
		}
	}

	/** At a track's end the playlist moves on by its repeat and shuffle modes, or playing stops. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (mediaPlayer == player) {
			if (playlist != null && playlist.next(Playlist.AdvanceType.TRACK_END)) {
				play(playlist.getCurrentIndex());
			} else {
				stop();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		if (mediaPlayer == player) {
			fail();
		}
		return true;
	}

	private void fail() {
		String title = getTrackTitle();
		stop();
		sendError(getString(R.string.unable_to_play, title));
	}

	private void stop() {
		release();
		setState(PlayerState.Stopped);
		stopForeground(true);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		item = null;
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		broadcastManager.sendBroadcast(intent);
	}

	private void sendNowPlayingText(String text) {
		Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text != null ? text : "");
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** The notification shown while playing; touching it opens the playlist's screen. */
	private Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
		builder.setContentTitle(getTrackTitle()).setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true);
		if (playlist != null && playlist.className != null) {
			Intent open = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
		}
		return builder.build();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Whether the playlist the service waits for plays playlistIndex when it is loaded. */
	public void setPlayOnLoad(boolean playOnLoad) {
		this.playOnLoad = playOnLoad;
	}

	public void seekTo(int millis) {
		if (state == PlayerState.Playing || state == PlayerState.Paused) {
			player.seekTo(millis);
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public boolean hasTrack() {
		return item != null;
	}

	public String getTrackTitle() {
		return item != null ? item.title : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return item;
	}

	/** The track's length in milliseconds, -1 while unknown. */
	public int getDuration() {
		return state == PlayerState.Playing || state == PlayerState.Paused ? player.getDuration() : -1;
	}

	/** The playing position in milliseconds, -1 while unknown. */
	public int getPosition() {
		return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isIdle() {
		return state == PlayerState.Stopped;
	}

	/** True while the track comes over the network. */
	public boolean isStreaming() {
		return item != null && streaming;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getDefaultShuffleMode() {
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}
}

/*
 * Shows a track list and player controls for tracks defined in resource arrays and plays them
 * through a bound AudioService. onCreate builds the playlist directly or, when it is expandable,
 * asks the playlist manager service to load a saved JSON copy or rebuild it, and
 * PlaylistManagerReceiver installs the result and syncs it to the player. onStart binds the audio
 * and cache services and registers local receivers, and onStop undoes each step and saves the
 * playlist. Controls send intents to the service, whose broadcasts update the seek bar, title and
 * buttons, and long-press menus drive ringtones, sharing, downloads and a track-info dialog.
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

public class Audio616425 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener {
	
    @Override
	public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean isAdEnabled() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio616425_activity_title);
	}

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether a new title may replace it, and it is
     * saved and restored as "StatusText".
     */
    private String statusText;
    
    /**
     * Track whose details are being fetched for GET_TRACK_INFO_DIALOG. The context menu sets it, a
     * finished or cancelled fetch clears it, and it is saved as a parcelable. A restored value
     * makes onCreate treat the info dialog as open when it chooses the playlist's maximum age.
     */
    AudioItem pendingItem;
    
    /**
     * Uri of the last live stream whose metadata fetch reported an error. onPrepareDialog skips
     * the fetch for that same uri and shows empty metadata instead. It is volatile so that a write
     * from another thread is seen, and it is saved across recreation.
     */
    volatile String lastBadUrl;
    
    /**
     * When true, refreshList or onServiceConnected plays track 0 once and then clears it.
     * autoPlayTrack takes precedence over this flag.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    private static boolean firstLaunch = true;
    
    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, and it
     * stays null when the playlist has no refresh action. The start and stop spinner methods swap
     * its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved across recreation as "StartProgressWhenActionReady", so a spinner requested before a
     * configuration change is shown again in the new menu.
     */
    private boolean progressStartPending;
    
    /**
     * Playlist shown in the list. It is null until it is built in onCreate or arrives from the
     * playlist manager. When the service already holds the same playlist, onServiceConnected
     * replaces this with the service's instance, so both share one object and its current index.
     */
    private Playlist playlist;

    /**
     * Service instance taken from the binder. onServiceDisconnected leaves it set, and only
     * onDestroy clears it, so checking for null does not show whether the binding is still live.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. playTrack binds again
     * only when this is false.
     */
    private boolean serviceConnected = false;
    /**
     * Set just before each bindService call, so onStart does not issue a second bind while the
     * first is pending. onStop unbinds when either this flag or serviceConnected is set.
     */
    private boolean serviceBinding = false;

    /**
     * Cache service taken from its binder. onStop unbinds it and sets it to null, so per-track
     * cache actions fall back to sending start intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    
    /**
     * Each receiver is non-null only while it is registered: onStart creates and registers it, and
     * onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * View references are looked up lazily, through findViewById on first use. onStop clears
     * seekBar and trackTitleView so that later lookups find the current views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    private static AdHelper adHelper = new AdHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Asks the playlist manager service to rebuild the playlist from the four track resource
     * arrays and to store it under the JSON file name. The built playlist arrives later as a
     * PLAYLIST_EXPANDED broadcast. The shuffle and repeat modes are read from preferences first,
     * so the stub playlist handed over by setCurrentPlaylist already carries the user's choices.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("com.normeria.mpokorahitz.Audio616425.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio616425_PlaylistManager.class);

		Playlist.Expander expander = new Playlist.Expander(this);

		expander.id = "Audio616425/playlist_1060979_612866_616425";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		// The stub carries the id, type, modes and class name, while the intent extras carry only
		// the resource ids and the file name. The manager therefore reads the stub through this
		// static hand-off, not from the intent.
		Audio616425_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616425_track_files);
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616425_track_titles);
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616425_track_descriptions);
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616425_track_types);
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.FILENAME", "Audio616425_playlist.json");
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast reaches
		// PlaylistManagerReceiver, which calls stopRefreshAnimation.
		startRefreshAnimation();
	}
	
	/**
	 * Binds the playlist to the list and then handles any pending auto-play. The first call
	 * creates the adapter; later calls only swap its playlist. It does nothing before onCreate has
	 * found the recycler view.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
        if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio616425));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            
            if (adapter != null) {
            	adapter.setPlaylist(playlist);
            }
        }
        
        // Restores the row that savePosition stored. A first run has no stored row and scrolls to
        // row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
	        int listIndex = preferences.getInt("listIndex", 0);
	        
	        if (layoutManager != null) {
	        	layoutManager.scrollToPosition(listIndex);
	        }
        }
        
    	// Auto-play needs both the playlist and the service. If the service has not connected yet,
    	// autoPlayTrack stays set and onServiceConnected plays the track instead.
    	if (playlist != null && audioService != null) {
    		// autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, and -1 means
    		// no track was requested.
    		if (autoPlayTrack >= 0) {
    			boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
    			
    			// Parsed as isIdle() || (isPaused() && !playlistMatch). A paused player is
    			// taken over only when it holds another playlist, and a stopped one is always
    			// restarted.
    			if (audioService.isIdle() || audioService.isPaused() && !playlistMatch) {
        			playTrack(autoPlayTrack);
    			}
    			
    			// The request is cleared even when the player was busy and nothing started, so a
    			// requested track is tried at most once. For example, a player already playing
    			// this playlist keeps its own track.
    			autoPlayTrack = -1;
        	} else {
        		// With no track requested and no pending flag, the method ends here and leaves the
        		// flag untouched.
        		if (!autoPlayPending) {
        			return;
        		}

        		boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
    			
        		if (audioService.isIdle() || audioService.isPaused() && !playlistMatch) {
        			playTrack(0);
        		}
        	}
			
    		autoPlayPending = false;
    	}
	}
    
    /**
     * Asks the playlist manager to read the saved JSON playlist, passing maxAge in milliseconds.
     * The answer arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.normeria.mpokorahitz.Audio616425.PlaylistManager.action.LOAD", null, this, Audio616425_PlaylistManager.class);
		
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.FILENAME", "Audio616425_playlist.json");
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(intent);
    }
    
    /**
     * Last background color applied to the music controls bar. A value of -1 passed to
     * applyControlColors leaves it unchanged.
     */
    private int musicControlsColor;
    
    /**
     * Player modes are kept in a named preferences file, separate from the activity-private file
     * that getPreferences uses for the scroll row. Any activity that opens the same name reads the
     * same shuffle and repeat choices.
     */
    private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.normeria.mpokorahitz.AudioActivity", Context.MODE_PRIVATE);
	}
  
	/**
	 * Reads REPEAT_MODE, which is OFF when nothing has been stored. The stored string must be the
	 * name of a RepeatMode constant for valueOf. The playlist, service and OFF fallback chain is
	 * used only when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPlayerPrefs();
		Playlist.RepeatMode repeatMode = preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		
		if (repeatMode == null) {
			repeatMode = playlist != null ? playlist.repeatMode :
				audioService != null? audioService.getDefaultRepeatMode() :
					Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * Mirrors getRepeatMode for the "PLAYLIST_MODE" key, which defaults to SEQUENTIAL. The
	 * fallback goes to the playlist's mode, then the service default, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getPlayerPrefs();
		Playlist.ShuffleMode shuffleMode = preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		
		if (shuffleMode == null) {
			shuffleMode = playlist != null ? playlist.shuffleMode :
				audioService != null? audioService.getDefaultShuffleMode() :
					Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row so that refreshList can scroll back to it. It also stores
	 * the playlist's player state name and current index. It runs from onPause and before a manual
	 * refresh.
	 */
	private void savePosition() {
		if (layoutManager == null) {
			return;
		}
		
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
		// example with an empty list. That case is stored as row 0.
		if (listIndex == -1) {
			listIndex = 0;
		}
		
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				// commit writes synchronously, so the values are on disk before the activity goes
				// further into the background.
				editor.commit();
			}        	
        }
	}

	/**
	 * Hands the current playlist to the manager through the static setCurrentPlaylist and asks it
	 * to write the JSON file. This runs after a successful load and from onStop.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.normeria.mpokorahitz.Audio616425.PlaylistManager.action.SAVE", null, this, Audio616425_PlaylistManager.class);
		intent.putExtra("com.normeria.mpokorahitz.PlaylistManager.extra.FILENAME", "Audio616425_playlist.json");
		
		Audio616425_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
    
    /**
     * True only when the service is bound and holds the same playlist as this screen. Broadcasts,
     * seeking and the prev and next buttons use this test, so a service playing a different
     * playlist does not change this screen's controls.
     */
    private boolean isPlaybackActive() {
    	return audioService != null &&
    			playlist != null &&
    			playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Before Android M the write-settings permission is granted at install time, so only M and
     * later query Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
    	return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    private boolean hasPhone() {
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as having a phone. Only a device that reports
    	// PHONE_TYPE_NONE is refused the ringtone entry and the ringtone action.
    	return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * If the refresh menu item is not created yet, progressStartPending records the request.
     * onCreateOptionsMenu replays it once the item exists.
     */
    private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Replacing the item's action view with the refresh_progress layout shows that layout
			// in place of the refresh icon.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * Also clears the pending flag, so a menu built after expansion has ended does not start the
	 * spinner again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressStartPending = false;
	}

	/**
	 * Both indicators take their modes from the player preferences, so they show the stored choice
	 * even before a playlist exists.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void stopBlinking() {
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
	}

	/**
	 * Looks up the seek bar again if needed, because onStop clears the cached reference.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	// Hooks that do nothing; each returns a fixed value.
	private static boolean onSeekBarRefresh() {
		return false;
	}

	private static boolean onPlaybackStarted() {
		return true;
	}

	private static boolean onNowPlayingChanged() {
		return true;
	}

	private static boolean refreshCacheStatus() {
		return false;
	}
    
    /**
     * Brings the seek bar, time labels, title and play or pause buttons in line with the service.
     * When the service is missing or holds a different playlist, everything is reset and the bar
     * is disabled. Otherwise the bar's maximum is the track duration and its progress is the
     * current position, both in the units that formatTime treats as milliseconds.
     */
    private void setupSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        
        if (seekBar != null) {
            if (audioService == null || !isPlaybackActive()) {
            	seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

            	setTrackTitle(getString(R.string.no_track));
                
                showProgressIndicator();
                
                // Rows are redrawn so that none keeps a playing look after the reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title from the service replaces the current text only when no title view
                    // is cached yet, no text is set, or the placeholder is shown. An error message
                    // set earlier by the ERROR broadcast is therefore kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    	setTrackTitle(audioService.getTrackTitle());
                    }
                    
                    String currentTimeString;
                    int currentPosition = audioService.getPosition();
                    // The service reports -1 when no position is known. The bar then falls back to
                    // 0 and the label to "0:00". The duration below uses the same rule.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeString = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    
                    setCurrentTimeText(currentTimeString);
                    
                    String totalTimeString;
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        totalTimeString = TimeFormatter.format(totalTime);
                    } else {
                    	totalTimeString = "0:00";
                    }
                    
                    setTotalTimeText(totalTimeString);
                    
                    // Starts the one-second progress loop only while playing. progressUpdater
                    // posts itself again each second for as long as isPlaying stays true.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                // Only changes made by the user act. A drag is sent to the service as a seek only
                // while the service holds this playlist, but the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                        	if (isPlaybackActive()) {
	                            audioService.seekTo(progress);
                        	}
                        	
                        	setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

	/**
	 * Stores the text in statusText before touching the view, so the text can be saved and
	 * compared even when no title view exists.
	 */
	private void setTrackTitle(String title) {

		statusText = title;
		
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
    	
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
	}
	
	private void setCurrentTimeText(String text) {
    	if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
	}
	
	private void setTotalTimeText(String text) {
    	if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

    	if (totalTimeView != null) {
    		totalTimeView.setText(text);
    	}
	}
    
    /**
     * Shows exactly one of play and pause. Pause is shown only when the caller reports playing and
     * the service holds this playlist. For example, a service playing another playlist passes
     * isPlaying true but fails isPlaybackActive, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	
    	boolean isPlayingPlaylist = isPlaying && isPlaybackActive();
    	
        if (playButton == null) {
            playButton  = findViewById(R.id.play);
        }
    	
        if (playButton != null) {
        	if (isPlayingPlaylist) {
            	playButton.setVisibility(View.GONE);
            } else {
            	playButton.setVisibility(View.VISIBLE);
            }
        }
    	
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
    	
        if (pauseButton != null) {
        	if (isPlayingPlaylist) {
            	pauseButton.setVisibility(View.VISIBLE);
            } else {
            	pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A color of -1 means the toolbar theme's primary color is used. If no toolbar theme resolves,
     * accentColor keeps its previous value, which starts as 0xDFFFFFFF. iconColor is taken from
     * the theme for that accent when a theme is available and otherwise equals the accent.
     */
    private void applyThemeColors(int color) {
    	if (color == -1) {
    		int themeId = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
    		if (themeId != 0) {
    			color = ThemeHelper.getPrimaryColor(ThemeHelper.getThemedContext(this, themeId));
    			accentColor = color;
    		}
    	} else {
    		accentColor = color;
    	}
    	
    	iconColor = accentColor;
    	int themeId = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
    	if (themeId != 0) {
    		iconColor = ThemeHelper.getIconColor(ThemeHelper.getThemedContext(this, themeId), accentColor);
    	}
    	
    	// The transport buttons and time labels are tinted with accentColor, and the shuffle and
    	// repeat indicators with iconColor. updateShuffleIndicator and updateRepeatIndicator later
    	// tint the indicators again according to the mode.
    	ImageView playView = findViewById(R.id.play);
    	if (playView != null) {
    		playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	ImageView pauseView = findViewById(R.id.pause);
    	if (pauseView != null) {
    		pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	TextView titleView = findViewById(R.id.track_title);
    	if (titleView != null) {
    		titleView.setTextColor(accentColor);
    	}
    	
    	TextView currentView = findViewById(R.id.time_current);
    	if (currentView != null) {
    		currentView.setTextColor(accentColor);
    	}
    	
    	ImageView prevView = findViewById(R.id.prev);
    	if (prevView != null) {
    		prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	ImageView nextView = findViewById(R.id.next);
    	if (nextView != null) {
    		nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	ImageView shuffleView = findViewById(R.id.indicator_shuffle);
    	if (shuffleView != null) {
    		shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	ImageView repeatView = findViewById(R.id.indicator_repeat);
    	if (repeatView != null) {
    		repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	TextView totalView = findViewById(R.id.time_total);
    	if (totalView != null) {
    		totalView.setTextColor(accentColor);
    	}
    }

    /**
     * A background of -1 leaves the control bar's color unchanged. The foreground goes to
     * applyThemeColors, where -1 selects the theme colors.
     */
    @Override
    protected final void applyControlColors(int backgroundColor, int foregroundColor) {
    	if (backgroundColor != -1) {
    		musicControlsColor = backgroundColor;
    		LinearLayout layout = findViewById(R.id.music_controls);
    		if (layout != null) {
    			layout.setBackgroundColor(musicControlsColor);
    		}
    	}
    	applyThemeColors(foregroundColor);
    }
    
    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not a live stream, and that a phone exists when a ringtone is
     * requested. Each failed check shows its own toast. When all checks pass, SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type, and its result
     * broadcasts go to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	if (playlist != null) {
	            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	            
	            if (item != null) {
	            	if (item.source.isLive()) {
	            		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	            	} else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
	            		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            	} else {
	            		Intent intent = new Intent(this, SetRingtoneService.class);
	            		intent.putExtra("com.normeria.mpokorahitz.SetRingtoneService.AUDIO_ITEM", item);
	            		intent.putExtra("com.normeria.mpokorahitz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	            		intent.putExtra("com.normeria.mpokorahitz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
	            	}
	            } else {
            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
    	} else {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Maps TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to their display names and throws
     * IllegalArgumentException for any other type. The callers in this class pass only those three
     * types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	int resId;
    	if (ringtoneType != RingtoneManager.TYPE_ALARM) {
    		switch (ringtoneType) {
    			case RingtoneManager.TYPE_RINGTONE:
    				resId = R.string.ringtone;
    				break;
    			case RingtoneManager.TYPE_NOTIFICATION:
    				resId = R.string.notification_sound;
    				break;
    			default:
    				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    		}
    	} else {
    		resId = R.string.alarm_sound;
    	}
    	return getString(resId);
    }
    
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            
            // Play hands this playlist to the service and asks it to play the playlist's current
            // index, or 0 when there is no playlist. Nothing happens before the service is bound.
            if (viewId == R.id.play) {
            	if (audioService != null) {
            		audioService.setPlaylist(playlist);
            		audioService.playlistIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.normeria.mpokorahitz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.normeria.mpokorahitz.extra.PLAYER_TYPE", 0);
                    
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
            	// When the service holds this playlist, the command goes to the service. Otherwise
            	// only the local current index moves and the rows redraw, without starting
            	// playback. The same rule applies to next.
            	if (isPlaybackActive()) {
	            	Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
	                startService(intent);
            	} else {
            		if (playlist != null) {
            			playlist.previous();
            			
            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
            			
            			if (adapter != null) {
            				adapter.notifyDataSetChanged();
            			}
            		} else {
                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
            	}
            } else if (viewId == R.id.next) {
            	if (isPlaybackActive()) {
            		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            		startService(intent);
            	} else {
            		if (playlist != null) {
            			playlist.next(Playlist.AdvanceType.MANUAL);
            			
            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
            			
            			if (adapter != null) {
            				adapter.notifyDataSetChanged();
            			}
            		} else {
                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
            	}
            } else if (viewId == R.id.indicator_shuffle) {
            	// Shuffle toggles between SEQUENTIAL and SHUFFLE, and any value other than
            	// SEQUENTIAL switches back to SEQUENTIAL.
            	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	} else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            } else if (viewId == R.id.indicator_repeat) {
            	// Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            	// for each step.
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	switch (repeatMode) {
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
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

	@Override
	public final void onTrackClick(int position) {
    	// Negative positions are ignored, and RecyclerView.NO_POSITION is -1.
    	if (position < 0) {
    		return;
    	}

		playTrack(position);
	}

	/**
	 * Marks the position as current in the playlist. Then, when the adapter has an item there and
	 * a service object exists, it hands the playlist over and sends a play intent with the index.
	 * setPlayOnLoad(false) is set before the intent is sent.
	 */
	private void playTrack(int position) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(position);
    	}
    	
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	
    	AudioItem item = adapter != null ? adapter.getItemAt(position) : null;
    	
    	if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.playlistIndex = 0;
        	audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.normeria.mpokorahitz.extra.TRACK_INDEX", position);
            
            startService(intent);
            
            // The title view is cleared so that the next setTrackTitle looks it up again.
            trackTitleView = null;
            // After a disconnect the service object is still present but serviceConnected is
            // false. Binding again with the same intent lets onServiceConnected refresh the
            // controls. Otherwise they are refreshed here at once.
            if (!serviceConnected) {
            	serviceBinding = true;
            	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
            	setupSeekBar();
            }
    	}
	}
	
	/**
	 * On connect, sets the shared cache file, asks for a merge with this screen's own cache file,
	 * and starts a CacheSyncTask over the playlist. onStop cancels the task and unbinds.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        cacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
	        cacheBound = true;
	        cacheService.setCacheFile("audio_cache.dat");
	        cacheService.requestMerge("Audio616425_cache.dat");
	        cacheSyncTask = new CacheSyncTask();
	        cacheSyncTask.activity = Audio616425.this;
	        cacheSyncTask.execute();
	        refreshCacheStatus();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	    	cacheBound = false;
	    	pendingTask = null;
	    	refreshCacheStatus();
	    }
	};
	
	private AudioCacheListener pendingTask;
	
	/**
	 * Forwards every broadcast it receives to the refreshCacheStatus hook.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshCacheStatus();
		}
	}
	
	/**
	 * Handles the playback broadcasts. All of them are dropped unless the service holds this
	 * playlist, so a player running a different list never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlaybackActive()) {
				return;
			}
			
			if ("com.normeria.mpokorahitz.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.normeria.mpokorahitz.extra.STATE");
	    		
				// The STATE extra must name an AudioService.PlayerState constant. The rows are
				// redrawn after every state change.
				switch (AudioService.PlayerState.valueOf(state)) {

					case Preparing:
						if (audioService != null) {
					        setTrackTitle(audioService.getTrackTitle());
						}
				        
				        // Preparing already counts as playing for the buttons, so pause shows
				        // while the track loads.
				        updatePlayPauseButtons(true);
				        showProgressIndicator();
				        
				        if (seekBar != null) {
					        seekBar.setProgress(0);
				        }
				        
				        setCurrentTimeText("0:00");
				        break;

					case Stopped:
				        resetSeekBar();
				        
				        updatePlayPauseButtons(false);
				        showProgressIndicator();
				        
				        // Stopped clears a real title but leaves the placeholder in place.
				        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
					        setTrackTitle("");
				        }

				        break;

					case Playing:
						onPlaybackStarted();
				        setupSeekBar();
				        
				        updatePlayPauseButtons(true);
				        showProgressIndicator();
				        
						break;
						
					case Paused:
				        updatePlayPauseButtons(false);
				        stopBlinking();
				        
				        break;

					default:
						break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.normeria.mpokorahitz.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION extra defaults to 0, and the time label shows the same value
				// as the bar. With no bar cached, only the hook runs.
				if (seekBar != null) {
		    		int currentPosition = intent.getIntExtra("com.normeria.mpokorahitz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
		            setCurrentTimeText(formatTime(currentPosition));
		            return;
				}
				onSeekBarRefresh();
			} else if ("com.normeria.mpokorahitz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				onNowPlayingChanged();
		    	String nowPlayingText = intent.getStringExtra("com.normeria.mpokorahitz.extra.NOW_PLAYING_TEXT");

		        // A null or empty text shows the placeholder. While the service is Stopped, a
		        // non-empty text is blanked unless the title shows the placeholder. For example,
		        // with statusText "Song A", state Stopped and new text "Song B", the title becomes
		        // "".
		        if (nowPlayingText == null || nowPlayingText.length() == 0) {
			    	nowPlayingText = getString(R.string.no_track);
		        } else {
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
		        
		        setTrackTitle(nowPlayingText);
			} else if ("com.normeria.mpokorahitz.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.normeria.mpokorahitz.broadcast.ERROR".equals(action)) {
				// The error text replaces the title until a later title update. A missing message
				// changes nothing.
				String statusMessage = intent.getStringExtra("com.normeria.mpokorahitz.extra.ERROR_MESSAGE");
				
				if (statusMessage != null) {
					setTrackTitle(statusMessage);
				}
			}
		}
	}
    
    /**
     * Stops blinking and forces the current-time label to be visible. It does nothing while either
     * the handler or the label has not been set.
     */
    private void showProgressIndicator() {
    	if (blinkHandler != null && currentTimeView != null) {
        	blinkHandler.stop();
        	
       		currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * These flags gate the ringtone, notification, alarm and share entries. onCreateContextMenu
     * checks them before adding an entry, and onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action, shown with an icon, or removes
     * it.
     */
    private boolean shareMenuVisible = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LocalBroadcastManager delivers only within this process, which is how the service and
        // manager broadcasts reach the receivers registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        initToolbar(R.string.Audio616425_activity_title);
        
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	// NO_ID keeps the id that the inflated layout declares, so findViewById(R.id.play) and
        	// the other control lookups still resolve.
        	stub.setInflatedId(View.NO_ID);
        	View content = stub.inflate();
        	// If inflation yields no view, the stub is hidden.
        	if (content == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
        
        if (playButton == null) {
            playButton  = findViewById(R.id.play);
        }
        
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
	        pauseButton.setOnClickListener(this);
        }
        
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
	        button.setOnClickListener(this);
        }
        
        button = findViewById(R.id.next);
        if (button != null) {
	        button.setOnClickListener(this);
        }
        
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
	        button.setOnClickListener(this);
        }
        
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
	        button.setOnClickListener(this);
        }
        
        // Much of the class calls this view without a null check, so the layout must provide
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);

        // setHasFixedSize tells RecyclerView that changes in adapter content do not change its own
        // size, so those changes need no full layout pass.
        recyclerView.setHasFixedSize(true);
		
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // playerType gives the default player name used in share text when no track text is
        // available.
        if (playerType == -1) {
            playerType = PlayerUtils.getDefaultIndex(this);
        }

        boolean trackInfoWasOpen;
	
        if (savedInstanceState != null) {
            trackInfoWasOpen = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoWasOpen;
            
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            
            // A saved pendingItem means an info fetch was running, so it counts as the dialog
            // being open for the max-age choice below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
            	trackInfoWasOpen = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // The values restored below keep the spinner request, the refresh action and the
            // expandable flag across recreation. The branch further down recomputes the flags only
            // on a fresh start.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	trackInfoWasOpen = false;
        }
        
        Intent intent = getIntent();
        
        if (intent != null) {
        	// -1 means no track was requested. refreshList or onServiceConnected uses the value,
        	// whichever runs first with both the playlist and the service available.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        
        autoPlayPending = false;
        
        // If the manager is already loading or expanding, no new request is sent, and the
        // broadcast from that run delivers the playlist. A restored activity keeps its saved
        // flags, and the spinner restarts if expansion is still running.
        if (!Audio616425_PlaylistManager.isLoadingOrExpanding(this)) {
	        // When Playlist.isExpandable reports true for the track arrays, the list comes from
	        // the manager asynchronously and the refresh action is offered. Otherwise it is built
	        // here from the same arrays.
	        playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio616425_track_types,
				R.array.Audio616425_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reopening the track-info dialog uses max age 0, so any saved file is accepted. A
				// normal start only accepts a file up to one day old.
				long maxAge = !this.showingTrackInfo && !trackInfoWasOpen ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAge);
			} else {
				// Uses the same id, type, modes and class name as expandPlaylist, so a list built
				// here and one built by the manager count as the same playlist.
				Playlist.Expander expander = new Playlist.Expander(this);
				expander.id = "Audio616425/playlist_1060979_612866_616425";
				Playlist.Expander resourceExpander = expander.withTracks(this,
        				R.array.Audio616425_track_files,
        				R.array.Audio616425_track_titles,
        				R.array.Audio616425_track_descriptions,
        				R.array.Audio616425_track_types);
				resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				
				refreshList();
			}
        } else {
        	if (savedInstanceState == null) {
		        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio616425_track_types,
					R.array.Audio616425_track_files);
        	}

			if (Audio616425_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.show(this, findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	rotation = display.getRotation();
        }
        
        // Passing -1 takes the colors from the toolbar theme.
        applyThemeColors(-1);
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only an expandable playlist reacts on restart. A status of EXPANDED starts a new
		// expansion, SAVED reloads the file with a one-day limit, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdLoader.resume();
				
			PlaylistStatus playlistStatus = Audio616425_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        	return;
	        }
			
			if (playlistStatus == PlaylistStatus.SAVED) {
		        loadPlaylist(DateUtils.DAY_IN_MILLIS);
	        }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each time the activity leaves the foreground, the visible row and the player state are
		// stored.
		savePosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onUserLeaveHint(){
	}
	
	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED install the delivered playlist,
	 * NOT_LOADED falls back to expansion, and ERROR stops the spinner only for expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistMatch = true;
			
			if ("com.normeria.mpokorahitz.Audio616425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlistMatch is computed before the playlist field is replaced. It is false
				// with no service or when the service holds a different playlist, and a service
				// with no playlist counts as a match. It can be true only while audioService is
				// non-null, so the hand-over below always has a service.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistMatch = false;
				}

				// The modes are read before the field changes, so any fallback in these getters
				// still sees the previous playlist. They are then applied to the loaded list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio616425_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);

					refreshList();
					
					updateIndicators();
					
					// The loaded list is written back with the current modes.
					savePlaylist();
					
					if (playlistMatch) {
				    	audioService.setPlaylist(playlist);
				    	audioService.playlistIndex = 0;
					}

					onPlaybackStarted();
					setupSeekBar();
					onSeekBarRefresh();

					// A paused service stops the time label from blinking.
					if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						stopBlinking();
					}
					
					refreshCacheStatus();
				}
			} else if ("com.normeria.mpokorahitz.Audio616425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.normeria.mpokorahitz.Audio616425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, but with no save. The spinner stops even when no playlist
				// was delivered.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistMatch = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio616425_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);

					refreshList();
					
					updateIndicators();
					
					if (playlistMatch) {
				    	audioService.setPlaylist(playlist);
				    	audioService.playlistIndex = 0;
					}
					
					refreshCacheStatus();
				}
				stopRefreshAnimation();
			} else if ("com.normeria.mpokorahitz.Audio616425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.normeria.mpokorahitz.Audio616425.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs a reaction, since it ends the spinner that
				// expandPlaylist started. A missing STATUS extra is ignored.
				String statusString = intent.getStringExtra("com.normeria.mpokorahitz.PlaylistManager.extra.STATUS");
				if (statusString != null)
				switch (PlaylistStatus.valueOf(statusString)) {
		        	case ERROR_SAVING:
		        	case ERROR_LOADING:
		        		break;
		
		        	case ERROR_EXPANDING:
						stopRefreshAnimation();
		        		break;
		
		        	default:
		        		break;
				}
			}
		}
	}

	/**
	 * Gives newPlaylist to the bound service while keeping the service's current track. If the
	 * service holds another instance of a different playlist, the method returns without handing
	 * anything over. For the same playlist it finds the playing track's index in the new list and
	 * copies the player state. A service with no playlist simply receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// The comparison is with the playlist field, which both callers set to newPlaylist
				// just before the call.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// The service list's own index is kept when its item matches the service's
					// current item. For example, index 4 holding the playing item makes the new
					// list's current index 4. Otherwise the new list is searched by item and then
					// by uri, and -1 leaves its index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistIndex = 0;
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.normeria.mpokorahitz.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.normeria.mpokorahitz.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty uri and an existing file at the cache path
	 * that the service gives for that uri.
	 */
	private boolean isCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}
	
	/**
	 * Brings the cache service's per-track states in line with the files on disk and with the
	 * player, on an AsyncTask background thread. The activity field must be set before execute.
	 * The result tells onPostExecute whether any state changed, so that it redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
	    Audio616425 activity;

		@Override
		protected final Object doInBackground(Object... info) {
			Playlist currentPlaylist = activity.playlist;
			boolean refreshAdapter = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePolicy.isWifiEnabled();
				boolean autoDownload = CachePolicy.isWifiConnected();
				
				if (activity.audioService != null) {
					// currentTrack means the service holds this playlist. Otherwise
					// AudioItem.empty() is compared instead, and currentMatch is acted on only
					// together with currentTrack.
					boolean currentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					
					AudioItem serviceItem = currentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					
					refreshAdapter = false;
					
					// isCancelled is checked for every item, so the cancel(true) in onStop ends
					// the loop between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {
							String uri = item.uri;
							
							boolean currentMatch = item.isSameAs(serviceItem);
							
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								
								// A persistent item whose file is gone, or any persistent item
								// while caching is off, loses its downloaded flag. A
								// non-persistent DOWNLOADED item is marked downloaded again when
								// its file exists with caching on, and is otherwise reset to NONE.
								if (cacheItem.persistent) {
									if (!cacheEnabled || !activity.isCachedFile(uri)) {
										activity.cacheService.setDownloaded(uri, false);
										refreshAdapter = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheEnabled && activity.isCachedFile(uri)) {
											activity.cacheService.setDownloaded(uri, true);
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										refreshAdapter = true;
									}
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a QUEUED item that is downloadable and
								// not live starts downloading. An item left PLAYING or STREAMING
								// that is not the service's current track becomes STOPPED. For
								// example, row 2 left PLAYING after the user moved to row 5 turns
								// STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								    if (item.isDownloadable() && !item.source.isLive()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!currentTrack || !currentMatch)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									refreshAdapter = true;
								}
							}
							
							// The service's current item gets STREAMING or PLAYING while it plays
							// and PAUSED while it is paused. This runs even for items the cache
							// does not yet contain.
							if (currentTrack && currentMatch) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									refreshAdapter = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									refreshAdapter = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run.
					int count = activity.playlist.size();
					
					refreshAdapter = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {
							String uri = item.uri;
							
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								
								if (cacheItem.persistent) {
									if (!cacheEnabled || !activity.isCachedFile(uri)) {
										activity.cacheService.setDownloaded(uri, false);
										refreshAdapter = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheEnabled && activity.isCachedFile(uri)) {
											activity.cacheService.setDownloaded(uri, true);
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										refreshAdapter = true;
									}
								}
							}
						}
					}
				}
			}
			
			return refreshAdapter;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
		    // onPostExecute runs on the UI thread, so the adapter can be redrawn here. A cancelled
		    // task redraws nothing.
		    boolean refresh = (Boolean)result;
		    if (!isCancelled() && refresh && activity.recyclerView != null) {
		    	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
		    }
		}
	}
    
	@Override
	protected void onStart() {
		super.onStart();

	    // playerPreference is read again on each start, so a change made on another screen applies
	    // here.
	    playerPreference = PodcastPreferences.getPlayerPreference(this);
        
        // BIND_AUTO_CREATE creates the service if it is not running. The START action and player
        // type 0 go with the bind intent.
        if (!serviceConnected && !serviceBinding) {
        	serviceBinding = true;
            Intent intent = new Intent("com.normeria.mpokorahitz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.normeria.mpokorahitz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.normeria.mpokorahitz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.normeria.mpokorahitz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.normeria.mpokorahitz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.normeria.mpokorahitz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.normeria.mpokorahitz.broadcast.ERROR");
            // An intent matches a filter only if all its categories are in the filter, and an
            // intent without categories also matches, so CATEGORY_DEFAULT here does not exclude
            // plain broadcasts.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
     
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.normeria.mpokorahitz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.normeria.mpokorahitz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
     
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.normeria.mpokorahitz.Audio616425.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.normeria.mpokorahitz.Audio616425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.normeria.mpokorahitz.Audio616425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.normeria.mpokorahitz.Audio616425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.normeria.mpokorahitz.Audio616425.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
     
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        
        // This usually runs before the service connects and shows the disabled state, and
        // onServiceConnected calls it again.
        setupSeekBar();
	}

	/**
	 * Yes and no share one listener, which tells them apart by the which argument. Back or an
	 * outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
	    	.setMessage(message)
	    	.setPositiveButton(android.R.string.yes, clickListener)
	    	.setNegativeButton(android.R.string.no, clickListener)
	    	.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * One Toast is reused, so rapid mode changes replace its text instead of queuing several
	 * toasts. An empty or null message is ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && !Audio616425_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
        // Cancelling here stops the background loop that reads this activity's playlist and
        // services.
        if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
        }

        // This also unbinds when a bind is still pending, and clears both flags so the next
        // onStart binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Clearing the cache service makes per-track cache actions use start intents until the
            // service is bound again.
            cacheService = null;
        }
        
        if (audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

        // The cached views are dropped, and progressUpdater stops posting once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// The info fetch is cancelled so its callback does not post a dialog after the activity is
		// gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Each run reads the position, updates the bar and the label, and posts itself again one
	 * second later while the service still plays. It stops when playback stops or onStop has
	 * cleared seekBar. For example, a position of 65000 shows as the text formatTime gives for
	 * 65000 ms.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        
                        setCurrentTimeText(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                onSeekBarRefresh();
            }
        }
    };
    
	/**
	 * A Handler created during field setup, on the main thread, so the track-info callbacks can
	 * post dialog changes back to the main thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Each run shows or hides the current-time label and flips blinkVisible, so repeated runs make
	 * the label blink. stopBlinking and showProgressIndicator stop it.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		
		@Override
		public final void run() {
			if (currentTimeView != null) {
    			if (blinkVisible) {
			        currentTimeView.setVisibility(View.VISIBLE);
    			} else {
			        currentTimeView.setVisibility(View.INVISIBLE);
    			}
    			
    			blinkVisible = !blinkVisible;
			}
		}
	});
    private boolean blinkVisible = false;
    
    /**
     * On connect, refreshes the controls and makes the service and this screen share one playlist
     * object. It then runs any pending auto-play and updates the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        audioService = (AudioService)((ServiceBinder)service).reference.get();
	        
	        serviceConnected = true;
	        setupSeekBar();
	        onSeekBarRefresh();
	        
            // A paused service keeps the time label steady.
            if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            	stopBlinking();
            }

        	if (playlist != null && audioService != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	
            	if (servicePlaylist != null && servicePlaylist.size() != 0) {
            		// For the same playlist, this screen takes the service's instance, so index
            		// and state changes are shared. A service holding a different non-empty
            		// playlist keeps it, and nothing is handed over.
            		if (playlist.isSamePlaylist(servicePlaylist)) {
	            		playlist = servicePlaylist;
	            		audioService.playlistIndex = 0;
	            		audioService.setPlayOnLoad(refreshCacheStatus());
	            		refreshCacheStatus();
	            		
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	                	if (adapter != null) {
	                		adapter.setPlaylist(servicePlaylist);
		                }
            		}
            	} else {
            		// The service has no usable playlist, so hand it ours
            		audioService.setPlaylist(playlist);
            		audioService.playlistIndex = 0;
            		audioService.setPlayOnLoad(refreshCacheStatus());
            	}
            	
            	refreshCacheStatus();
            
	            // autoPlayTrack takes precedence over autoPlayPending, and both are cleared once
	            // either one plays.
	            if (autoPlayTrack >= 0) {
	            	playTrack(autoPlayTrack);
	            	
	            	autoPlayTrack = -1;
	            	autoPlayPending = false;
	            } else if (autoPlayPending) {
	            	playTrack(0);
	            	
	            	autoPlayPending = false;
	            }
        	}
            
            updateIndicators();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	        // Only the flag is cleared. audioService keeps its reference until onDestroy.
	        serviceConnected = false;
	    }
	};

    /**
     * The action code (1 ringtone, 2 notification, 3 alarm) and the track position are kept across
     * the confirmation dialogs, the settings screen and the permission prompt. -1 means no action
     * is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

	private CacheSyncTask cacheSyncTask;
	private int rotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Keeps or removes the share and refresh actions according to the flags. A spinner requested
	 * before the menu existed is replayed once the refresh item is found.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuVisible) {
        	MenuItem item = menu.findItem(R.id.share);
        	
    		if (item != null) {
    	    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		
            	if (item != null) {
                	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		
		            item.setIcon(R.drawable.ic_share_black_24dp);
            	}
    		}
        } else {
        	menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    
		    if (progressStartPending) {
		    	startRefreshAnimation();
		    }
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.finishOptionsMenu(inflater, menu);
    }

    /**
     * A null url counts as not different, so a live item with no uri goes straight to empty
     * metadata.
     */
    private boolean isDifferentFromLastBad(String url) {
    	return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Fills the dialog fields from stream metadata. The title gets the stream title after a blank
     * line, for example "Radio" and "Song" give "Radio", a blank line, then "Song". The status
     * block lists online state, listeners, peak, maximum and bitrate. Artist, album and year are
     * cleared so those sections hide. empty() is compared by reference.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
    	String status;
    	if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
    		String nl = System.getProperty("line.separator");
    		trackInfoTitle = trackMetadata.getStreamTitle().length() > 0 ? item.title + nl + nl + trackMetadata.getStreamTitle() : item.title;
    		status = new StringBuilder()
    				.append(getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
    				.append(getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)).append(nl)
    				.append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)).append(nl)
    				.append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)).append(nl)
    				.append(getString(R.string.metadata_bitrate, trackMetadata.bitrate)).toString();
    	} else {
    		trackInfoTitle = item.title;
    		status = "";
    	}
    	
    	trackInfoShoutcast = status;
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = item.description;
    }

    /**
     * Clears the running fetch. Then, on the main thread, it replaces the progress dialog with the
     * info dialog, scrolled to its top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
    	trackInfoTask = null;
    	pendingItem = null;
    	
    	if (handler != null) {
    		handler.post(new Runnable() {
    			@Override
    			public final void run() {
    				removeDialog(GET_TRACK_INFO_DIALOG);
    				setTrackInfo(item, trackMetadata);
    				trackInfoScrollY = 0;
    				showingTrackInfo = true;
    				showDialog(TRACK_INFO_DIALOG);
    			}
    		});
    	}
    }

    /**
     * Does what the Play button does.
     */
    void play() {
    	onClick(findViewById(R.id.play));
    }

    /**
     * The track info has arrived, so nothing is loading for it any more.
     */
    void clearPendingTrackInfo() {
    	trackInfoTask = null;
    	pendingItem = null;
    }

    /**
     * The info dialog shows the new track from its top.
     */
    void resetTrackInfoScroll() {
    	trackInfoScrollY = 0;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	// Each time TRACK_INFO_DIALOG is shown, its view is refilled from the fields. The title
    	// falls back to track_has_no_title, and each section's heading, line and text are shown
    	// only when that section's text is non-empty.
    	if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
		        TextView textView = trackInfoView.findViewById(R.id.title_text);
		        if (textView != null) {
		        	String title = getString(R.string.track_has_no_title);
		        	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		        		title = trackInfoTitle;
		        	}
		            textView.setText(title);
		        }
	
		        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine = trackInfoView.findViewById(R.id.artist_line);
		        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        	if (artistHeading != null) {
		        		artistHeading.setVisibility(View.VISIBLE);
		        	}
		        	
		        	if (artistLine  != null) {
		        		artistLine.setVisibility(View.VISIBLE);
		        	}
		        	
		        	if (artistText  != null) {
		            	artistText.setText(trackInfoArtist);
		            	artistText.setVisibility(View.VISIBLE);
		        	}
		        } else {
	        		if (artistHeading != null) {
	        			artistHeading.setVisibility(View.GONE);
	        		}
	        		
	        		if (artistLine  != null) {
	        			artistLine.setVisibility(View.GONE);
	        		}
	        		
	        		if (artistText  != null) {
	            		artistText.setVisibility(View.GONE);
	        		}
		        }
		        
		        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		        View albumLine = trackInfoView.findViewById(R.id.album_line);
		        TextView albumText = trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        	if (albumHeading != null) {
		        		albumHeading.setVisibility(View.VISIBLE);
		        	}
		        	
		        	if (albumLine  != null) {
		        		albumLine.setVisibility(View.VISIBLE);
		        	}
		        	
		        	if (albumText  != null) {
	            		albumText.setText(trackInfoAlbum);
	            		albumText.setVisibility(View.VISIBLE);
		        	}
		        } else {
	        		if (albumHeading != null) {
	        			albumHeading.setVisibility(View.GONE);
	        		}
	        		
	        		if (albumLine  != null) {
	        			albumLine.setVisibility(View.GONE);
	        		}
	        		
	        		if (albumText  != null) {
        				albumText.setVisibility(View.GONE);
	        		}
		        }
		        
		        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		        View yearLine = trackInfoView.findViewById(R.id.year_line);
		        TextView yearText = trackInfoView.findViewById(R.id.year_text);

		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        	if (yearHeading!= null) {
		        		yearHeading.setVisibility(View.VISIBLE);
		        	}
		        	
		        	if (yearLine!= null) {
		        		yearLine.setVisibility(View.VISIBLE);
		        	}
		        	
		        	if (yearText!= null) {
	            		yearText.setText(trackInfoYear);
	            		yearText.setVisibility(View.VISIBLE);
		        	}
		        } else {
        			if (yearHeading!= null) {
        				yearHeading.setVisibility(View.GONE);
        			}
        			
        			if (yearLine!= null) {
        				yearLine.setVisibility(View.GONE);
        			}
        			
        			if (yearText!= null) {
            			yearText.setVisibility(View.GONE);
        			}
		        }
		        
		        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        	if (shoutcastHeading != null) {
		        		shoutcastHeading.setVisibility(View.VISIBLE);
		        	}
		        	
		        	if (shoutcastLine != null) {
		        		shoutcastLine.setVisibility(View.VISIBLE);
		        	}
		        	
		        	if (shoutcastText != null) {
	            	shoutcastText.setText(trackInfoShoutcast);
	            	shoutcastText.setVisibility(View.VISIBLE);
		        	}
		        } else {
	        		if (shoutcastHeading != null) {
	        			shoutcastHeading.setVisibility(View.GONE);
	        		}
	        		
	        		if (shoutcastLine != null) {
	        			shoutcastLine.setVisibility(View.GONE);
	        		}
	        		
	        		if (shoutcastText != null) {
	            		shoutcastText.setVisibility(View.GONE);
	        		}
		        }
		        
		        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	if (descriptionHeading != null) {
		        		descriptionHeading.setVisibility(View.VISIBLE);
		        	}
		        	
		        	if (descriptionLine != null) {
		        		descriptionLine.setVisibility(View.VISIBLE);
		        	}
		        	
		        	if (descriptionText != null) {
		            	descriptionText.setText(trackInfoDescription);
		            	descriptionText.setVisibility(View.VISIBLE);
		            	
		            	// The scroll is posted so that it runs after layout, when the
		            	// description's height is known, and restores the saved offset.
		            	final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
		            	if (scroll != null) {
		            		scroll.post(new Runnable() {
		            			@Override
		            			public final void run() {
		            				scroll.scrollTo(0, trackInfoScrollY);
		            			}
		            		});
		            	}
		            	return;
		        	}
		        } else {
        			if (descriptionHeading != null) {
        				descriptionHeading.setVisibility(View.GONE);
        			}
        			
        			if (descriptionLine != null) {
        				descriptionLine.setVisibility(View.GONE);
        			}
        			
        			if (descriptionText != null) {
            			descriptionText.setVisibility(View.GONE);
        			}
	            }
		        
		        return;
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			// Preparing the progress dialog starts the fetch. A live stream fetches stream
			// metadata unless its uri failed last time, an asset is read from the app's assets,
			// and any other item is loaded from its uri. Each path ends in TRACK_INFO_DIALOG
			// through the handler.
			final AudioItem item = pendingItem;
			
			if (item != null) {
				if (item.source.isLive()) {
					if (isDifferentFromLastBad(item.uri)) {
						pendingItem = item;
						
						MetadataFetchTask.TrackLoadListener metaListener = new MetadataFetchTask.TrackLoadListener() {
							@Override
							public void onTrackLoaded(TrackMetadata trackMetadata) {
								showTrackInfo(item, trackMetadata);
							}

							@Override
							public void onLoadError(String url, int code) {
								// Only the url is recorded, so the next request for that stream
								// skips the fetch.
								lastBadUrl = url;
							}
						};
						
						MetadataFetchTask metaTask = new MetadataFetchTask(metaListener);
						trackInfoTask = metaTask;
						metaTask.execute(item.uri);
						return;
					}
					
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				
				pendingItem = item;
				
				TrackInfoCallback itemListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						
						trackInfoTask = null;
						pendingItem = null;
						
						// The item's own title is used when no info arrives or the info has an
						// empty title.
						final String title = info == null || info.title.length() == 0 ? item.title : info.title;
						
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(GET_TRACK_INFO_DIALOG);
									
									trackInfoTitle = title;
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;

									showingTrackInfo = true;
									
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				};
				
				if (item.isAsset()) {
					AssetLoadTask assetTask = new AssetLoadTask(itemListener);
					trackInfoTask = assetTask;
					try {
			            String uri = item.uri;
			            String folder = playlist.folder;
			            // The asset path is the playlist folder plus the uri. For example, folder
			            // "audio" and uri "a.mp3" give "audio/a.mp3", and an empty folder gives
			            // "a.mp3".
			            String name = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
			            
						assetTask.execute(getAssets().openFd(name));
						return;
				   } catch (IOException e) {
					   e.printStackTrace();
					   
						trackInfoTask = null;
						pendingItem = null;
						
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(GET_TRACK_INFO_DIALOG);
									
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									
									showingTrackInfo = true;
									
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
						return;
				    }
				}
				
				StreamLoadTask streamTask = new StreamLoadTask(itemListener);
				trackInfoTask = streamTask;
				streamTask.execute(item.uri);
				return;
			}
			
			// With no pending item, the progress dialog closes and an error toast appears.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(GET_TRACK_INFO_DIALOG);
						
						Toast.makeText(Audio616425.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
    	}
    }
    
    /**
     * These fields hold the info dialog's content and its scroll offset, and onSaveInstanceState
     * and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Ids for the deprecated managed dialogs. onCreateDialog builds each dialog once, and
     * onPrepareDialog runs on every showDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the write-settings screen, kept apart from codes 1 to 3, which are used for
     * permission requests.
     */
    private static final int REQUEST_CODE_WRITE_PERMISSION = 50;
    
    /**
     * Records the pending action first. If storage permission is already granted, it runs
     * setRingtone for code 1, 2 or 3 at once and clears the record. Otherwise it asks, after a
     * rationale dialog when the system suggests one, and onRequestPermissionsResult continues.
     */
    private void requestStoragePermission(int requestCode, int position) {
    	pendingRequestCode = requestCode;
    	pendingPosition = position;
    	
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    // shouldShowRequestPermissionRationale is true after an earlier denial that did not
		    // choose "don't ask again".
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio616425.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
						    	pendingRequestCode = -1;
						    	pendingPosition = -1;
					    		break;
						}
					}
				};
	    		
		    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
				    	pendingRequestCode = -1;
				    	pendingPosition = -1;
					}
				};
		    	
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					clickListener,
					cancelListener);
		    } else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                requestCode);
		    }
		} else {
			switch (requestCode) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
	    	pendingRequestCode = -1;
	    	pendingPosition = -1;
		}
    }
	
    /**
     * After confirmation, opens the system screen that grants this package the write-settings
     * permission. onActivityResult then continues into requestStoragePermission, so a ringtone
     * request may pass through both screens before setRingtone runs.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
    	pendingRequestCode = requestCode;
    	pendingPosition = position;
	    
    	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
				        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        intent.setData(Uri.parse("package:com.normeria.mpokorahitz"));
				
						startActivityForResult(intent, REQUEST_CODE_WRITE_PERMISSION);
						break;
					default:
				    	pendingRequestCode = -1;
				    	pendingPosition = -1;
			    		break;
				}
			}
		};
		
    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
		    	pendingRequestCode = -1;
		    	pendingPosition = -1;
			}
		};
		
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				clickListener,
				cancelListener);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
	        case REQUEST_CODE_WRITE_PERMISSION: {
	        	// The grant is checked through canWriteSettings, not resultCode. A refusal drops
	        	// the pending action.
	        	if (canWriteSettings()) {
	        		// Both values must still be set. A cancelled dialog clears them.
	        		if (pendingRequestCode != -1 && pendingPosition != -1) {
	        			requestStoragePermission(pendingRequestCode, pendingPosition);
	        		}
	        	} else {
	            	pendingRequestCode = -1;
	            	pendingPosition = -1;
	        	}
		    }
		    // falls through
		    default: {
		    	super.onActivityResult(requestCode, resultCode, data);
		    }
		}
	}
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request is interrupted. The pending action is
                // cleared afterwards in every case, including a denial.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    	pendingRequestCode = -1;
    	pendingPosition = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id the action, as
		// onCreateContextMenu sets them. For example, the ringtone entry on row 7 has group 1 and
		// id 7, which leads to requestStoragePermission(1, 7).
		int index = item.getItemId();
    	
        if (index != -1) {
        	int groupId = item.getGroupId();
        	
        	// Group 6 is the track-info entry, handled in the else branch.
        	if (groupId != 6) {
        		Intent shareIntent = null;
        		boolean changed = false;
        		
				switch (groupId) {
					case 1:
						if (ringtoneAllowed) {
							if (canWriteSettings()) {
								requestStoragePermission(1, index);
							} else {
								requestWriteSettingsPermission(1, index);
							}
							return true;
						}
						break;
		
					case 2:
						if (notificationAllowed) {
							if (canWriteSettings()) {
								requestStoragePermission(2, index);
							} else {
								requestWriteSettingsPermission(2, index);
							}
							return true;
						}
						break;
		
					case 3:
						if (alarmAllowed) {
							if (canWriteSettings()) {
								requestStoragePermission(3, index);
							} else {
								requestWriteSettingsPermission(3, index);
							}
							return true;
						}
						break;
						
					case 4: {
						if (shareAllowed) {
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(index);
								if (audioItem != null) {
									String shareText = describeTrack(audioItem);
									
									if (shareText.length() == 0) {
										shareText = getString(R.string.listening_to, PlayerUtils.getDefaultName(this, playerType));
									}
									
									shareIntent = new Intent(Intent.ACTION_SEND);
					    		    shareIntent.setType("text/plain");
					    		    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							
							if (shareIntent != null) {
								startActivity(shareIntent);
							
								return true;
							}
						}
						break;
					}
		        
					// Queues a download that should start playback when it finishes. It builds a
					// service PLAY intent with the index, playlist id, manager prefix and title,
					// and adds a pending intent that reloads the playlist file. The queue goes
					// through the bound cache service or, without one, through a DOWNLOAD start
					// intent.
					case 11: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
			                
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
								// Each PendingIntent gets its own request code from
								// RequestCodes.next(). PendingIntents whose intents and request
								// codes are equal are shared, which would merge the two.
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								
								Intent playIntent = new Intent("com.normeria.mpokorahitz.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.normeria.mpokorahitz.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.normeria.mpokorahitz.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.normeria.mpokorahitz.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.normeria.mpokorahitz.extra.PLAYLIST_MANAGER_PREFIX", Audio616425_PlaylistManager.getPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.normeria.mpokorahitz.extra.TITLE", title);
								}
								
								Intent loadIntent = Audio616425_PlaylistManager.createLoadIntent(this, "Audio616425_playlist.json");
								playIntent.putExtra("com.normeria.mpokorahitz.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								
								PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (autoPlayIntent != null) {
									if (cacheService != null) {
										cacheService.queueDownload(audioItem.uri, false, true, autoPlayIntent);
									} else {
										Intent intent =
												new Intent("com.normeria.mpokorahitz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.normeria.mpokorahitz.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.normeria.mpokorahitz.extra.AUTOPLAY", true);
										intent.putExtra("com.normeria.mpokorahitz.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(intent);
									}
									
									return true;
								}
								
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
		            	
		            	break;
		            }
					
					// A plain download with no auto-play, for downloadable, non-live items only.
					case 12: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri);
									
									return true;
								} else {
									Intent intent =
											new Intent("com.normeria.mpokorahitz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.normeria.mpokorahitz.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.normeria.mpokorahitz.extra.AUTOPLAY", false);
									startService(intent);
									
									return true;
								}
							}
						}
		            	
		            	break;
		            }
					
					// Cancelling needs the bound cache service, and without one the event falls to
					// the shared return true.
					case 13: {
						if (playlist != null && cacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
								
								return true;
							}
						}
		            	
		            	break;
		            }
					
					case 14:
					case 15:
						playTrack(index);
						
						return true;
					
					// Pause and stop act only when the service holds this playlist and the row is
					// its active item.
					case 16: {
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveItem(index)) {
			            	audioService.playlistIndex = 0;
			            	audioService.setPlayOnLoad(false);
							
			                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			                startService(intent);
			                
		                	return true;
						}
		            	
		            	break;
		            }
					
					case 17: {
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveItem(index)) {
			            	audioService.playlistIndex = 0;
			            	audioService.setPlayOnLoad(false);
							
			                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			                startService(intent);
			                
		                	return true;
						}
		            	
		            	break;
		            }
					
					// For the active item, the player seeks to 0 and the stored cache progress is
					// reset. For any other row only the stored progress is reset. The rows redraw
					// when something changed.
					case 18: {
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveItem(index)) {
				            	audioService.playlistIndex = 0;
				            	audioService.setPlayOnLoad(false);
								
				            	audioService.seekTo(0);
				            	
				            	if (cacheService != null) {
				            		cacheService.setProgress(playlist.getUri(index), 0);
				            	}
				                
				            	changed = true;
			            	} else if (cacheService != null) {
				                cacheService.setProgress(playlist.getUri(index), 0);
								
				                changed = true;
			            	}
							
							if (changed) {
				        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        		if (adapter != null) {
									adapter.notifyDataSetChanged();
				                	
				                	return true;
				        		}
							}
						}
		            	
		            	break;
		            }
					
					case 19: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							
							if (audioItem != null) {
								if (cacheService != null) {
									cacheService.deleteFromCache(audioItem.uri);
									
									return true;
								} else {
									Intent intent =
											new Intent("com.normeria.mpokorahitz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.normeria.mpokorahitz.extra.FROM_URI", audioItem.uri);
									startService(intent);
									
									return true;
								}
							}
						}
		            	
		            	break;
		            }
					
					default:
						return super.onContextItemSelected(item);
		        }
        	} else if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(index);
        		
        		if (audioItem != null) {
        			pendingItem = audioItem;
        			showDialog(GET_TRACK_INFO_DIALOG);
        		}
        	}
	        
            // Cases that break out of the switch also end here, so the event counts as handled.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Every entry's id is the row index, and its group is the action that onContextItemSelected
     * switches on. Track info is offered only when the row has an item, and the ringtone entry
     * also needs a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        final int ringtoneResId = R.string.audio_context_menu_ringtone;
        final int notificationResId = R.string.audio_context_menu_notification_sound;
        final int alarmResId = R.string.audio_context_menu_alarm_sound;
        final int shareResId = R.string.audio_context_menu_share;
        
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

			if (ringtoneAllowed && hasPhone()) {
				menu.add(1, index, 0, ringtoneResId);
			}
			
			if (notificationAllowed) {
				menu.add(2, index, 0, notificationResId);
			}
			
			if (alarmAllowed) {
				menu.add(3, index, 0, alarmResId);
			}
			
            if (shareAllowed) {
            	menu.add(4, index, 0, shareResId);
			}
        }
    }
    
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item = menu.findItem(R.id.shuffle_mode);
    	if (item != null) {
        	SubMenu subMenu = item.getSubMenu();
        	if (subMenu != null) {
	    		item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
	    				R.id.shuffle_mode_off :
    					R.id.shuffle_mode_on);
	    		if (item != null) {
	    			item.setChecked(true);
	    		}
        	}
    	}
    	
    	item = menu.findItem(R.id.repeat_mode);
    	if (item != null) {
        	SubMenu subMenu = item.getSubMenu();
        	if (subMenu != null) {
        		int repeatItemId = R.id.repeat_mode_off;
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		switch (repeatMode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					
					default:
						break;
	    		}
	    		
	    		item = subMenu.findItem(repeatItemId);
	    		if (item != null) {
	    			item.setChecked(true);
	    		}
        	}
    	}
    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	switch (id) {
	    	// The inflated view is kept in trackInfoView for onPrepareDialog and
	    	// onSaveInstanceState. Both OK and cancel clear showingTrackInfo.
	    	case TRACK_INFO_DIALOG: {
	            LayoutInflater inflater = LayoutInflater.from(this);
	            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	            
	            return new android.support.v7.app.AlertDialog.Builder(this)
	    	    	.setCancelable(true)
	    	    	.setView(trackInfoView)
		    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
		    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
		    		})
		    	    .create();
	    	}
    			
	    	case GET_TRACK_INFO_DIALOG: {
    			ProgressDialog dialog = new ProgressDialog(this);
    		    dialog.setMessage(getString(R.string.getting_track_info));
    		    dialog.setIndeterminate(true);
    		    // Cancelling stops the running fetch and removes the dialog, so the next
    		    // showDialog builds a fresh one and onPrepareDialog fetches again.
    		    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
    					if (trackInfoTask != null) {
    						trackInfoTask.cancel(true);
    						trackInfoTask = null;
    	        			pendingItem = null;
    						
    						removeDialog(GET_TRACK_INFO_DIALOG);
    					}
    				}
    			});
    		    
    		    return dialog;
    		}
			
	        default:
	        	return super.onCreateDialog(id);
    	}
    }

	/**
	 * True while the info dialog is up. It is saved, and onCreate uses it to choose the playlist's
	 * maximum age.
	 */
	boolean showingTrackInfo;

	/**
	 * Keeps the refresh action in the options menu, and is saved across recreation.
	 */
	private boolean needRefreshAction;

	private boolean playlistExpandable;

	private PlayerPreference playerPreference = PlayerPreference.STREAM;
	
	int playerType = -1;
	
    private Toast toast = null;
    
    /**
     * Starting tints until applyThemeColors resolves theme colors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    
    @Override
    public final void refreshAds() {
        super.refreshAds();
        
        AdLoader.show(this, findViewById(R.id.contentAdLayout));
    }
	
	/**
	 * Builds "Title (Artist, Album, Year)" with only the parts present, appends the uri when
	 * isShowUri is set, uses just the uri when there is no title, and wraps the result in
	 * listening_to. For example, title "Song", album "LP", year "1999" and no artist give "Song
	 * (LP, 1999)".
	 */
	private String describeTrack(AudioItem item) {
		StringBuilder builder = new StringBuilder();
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				StringBuilder titleBuilder = new StringBuilder();
				
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
				
				titleBuilder.append(itemTitle);
				if (hasArtist || hasAlbum || hasYear) {
					titleBuilder.append(" (");
					
					if (hasArtist) {
						titleBuilder.append(itemArtist);
						
						if (hasAlbum) {
							titleBuilder.append(", ");
							titleBuilder.append(itemAlbum);
						}
						
						if (hasYear) {
							titleBuilder.append(", ");
							titleBuilder.append(itemYear);
						}
					} else if (hasAlbum) {
						titleBuilder.append(itemAlbum);
						
						if (hasYear) {
							titleBuilder.append(", ");
							titleBuilder.append(itemYear);
						}
					} else if (hasYear) {
						titleBuilder.append(itemYear);
					}
					
					titleBuilder.append(")");
				}
				
				if (item.isShowUri()) {
					if (titleBuilder.length() > 0) {
						titleBuilder.append(" ");
					}
					titleBuilder.append(item.uri);
				}
				
				builder.append(titleBuilder.toString());
			} else {
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					builder.append(item.uri);
				}
			}
		}
		
		return this.getString(R.string.listening_to, builder.toString());
	}
    
    /**
     * SEQUENTIAL shows the shuffle icon in iconColor, and SHUFFLE keeps the current drawable
     * tinted with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    	ImageButton button = findViewById(R.id.indicator_shuffle);
    	if (button != null) {
    		int color;
	    	switch (shuffleMode) {
	    		case SEQUENTIAL:
	    			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			    	color = iconColor;
	    			break;
	    		case SHUFFLE:
			    	color = accentColor;
	    			break;
	    		default:
	    			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	    			return;
	    	}
	    	button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }

    /**
     * OFF shows the repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor, and
     * ALL_TRACKS the repeat icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    	ImageView imageView = findViewById(R.id.indicator_repeat);
    	if (imageView != null) {
    		int color;
	    	switch (repeatMode) {
	    		case OFF:
	    			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			color = iconColor;
	    			break;
	    		case ONE_TRACK:
	    			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	    		    color = accentColor;
	    			break;
	    		case ALL_TRACKS:
	    			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			imageView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
	    		    color = accentColor;
	    		    break;
	    		default:
	    			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	    			return;
	    	}
	    	imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onMenuItemSelected = false;
        
        switch (item.getItemId()) {
	        case R.id.goto_current_track:
        		// This entry always shows the no_current_track toast.
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			    onMenuItemSelected = true;
	        	break;

	        case R.id.refresh:
	        	// The visible row is stored first so the rebuilt list can scroll back to it.
	        	savePosition();
	        	expandPlaylist();
			
    			onMenuItemSelected = true;
            	break;
	            
	        case R.id.repeat_mode_all:
	        	// The repeat entries are handled only when a playlist exists, and otherwise the
	        	// base class receives the item.
	        	if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        	
	        		onMenuItemSelected = true;
	        	}
				break;
	            
	        case R.id.repeat_mode_off:
	        	if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
	        	
	        		onMenuItemSelected = true;
	        	}
				break;
	            
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        	
	        		onMenuItemSelected = true;
	        	}
				break;
	            
	        case R.id.share:
	        	String shareText = "";
				// The service's title is used, wrapped in listening_to, unless it is the
				// placeholder, and the uri is added when isShowUri is set. Without a track, the
				// playlist's current item is described, and the default player name is the last
				// fallback.
				if (audioService != null && audioService.hasTrack()) {
					String sharePlayingText = audioService.getTrackTitle();
					if (sharePlayingText != null && sharePlayingText.length() > 0) {
						if (!sharePlayingText.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, sharePlayingText);
						}
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShowUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, PlayerUtils.getDefaultName(this, playerType));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    		shareIntent.setType("text/plain");
	    		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	    		startActivity(shareIntent);
	    		
				onMenuItemSelected = true;
	    		break;

	        // The shuffle entries leave the flag false, so the base class still sees the item and
	        // its answer is returned.
	        case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        	break;
	        	
	        case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
	        
	        case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
				onMenuItemSelected = true;
		        break;
	        	
	        default:
	        	break;
        }

        if (!onMenuItemSelected) {
            if (super.onOptionsItemSelected(item)) { 
                onMenuItemSelected = true;
            }
        }
        
        return onMenuItemSelected;
    }
    
	/**
	 * SHUFFLE reorders the local list. The service's list gets the same mode and is reshuffled
	 * only when its order differs from the local list or there is no local list. The mode is then
	 * stored and an optional toast shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
	    	playlist.shuffleMode = mode;
	    	
	    	if (mode == Playlist.ShuffleMode.SHUFFLE) {
	    		playlist.shuffle();
	    	}
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		
		// The rows show the list's new order, so a tapped row plays the track it shows.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		updateShuffleIndicator(mode);
		
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString("PLAYLIST_MODE", mode.name());
        		editor.commit();
        	}
        }
        
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The mode goes to the service, the playlist, the indicator and the player preferences, so a
	 * later getRepeatMode returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
	    	playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString("REPEAT_MODE", mode.name());
        		editor.commit();
        	}
        }
        
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

    	if (pendingItem != null) {
    	    state.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	
    	state.putString("LastBad7Html", lastBadUrl);
    	
    	state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	// The scroll offset is read from the live view only while the dialog shows, and
    	// trackInfoScrollY is updated with it. Otherwise no value is stored and the restore reads
    	// 0.
    	if (showingTrackInfo) {
	        if (trackInfoView != null) {
	            View scroll = trackInfoView.findViewById(R.id.scrollview);
	            if (scroll != null) {
	            	state.putInt("TrackInfoScrollY", trackInfoScrollY = scroll.getScrollY());
	            }
	        }
    	}
    	
    	state.putString("TrackInfoTitle", trackInfoTitle);
    	state.putString("TrackInfoAlbum", trackInfoAlbum);
    	state.putString("TrackInfoArtist", trackInfoArtist);
    	state.putString("TrackInfoYear", trackInfoYear);
    	state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	state.putString("TrackInfoDescription", trackInfoDescription);
    	
    	state.putBoolean("StartProgressWhenActionReady", progressStartPending);
    	
    	state.putBoolean("NeedRefreshAction", needRefreshAction);
    	
    	state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	state.putString("StatusText", statusText);
    }
}

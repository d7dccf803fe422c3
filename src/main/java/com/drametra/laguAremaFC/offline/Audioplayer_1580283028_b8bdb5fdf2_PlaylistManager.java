/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests take effect at once in onStartCommand on the main thread, which is why
 * fields read from both threads are volatile. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static status helpers can report progress to other
 * components. Results go out as local broadcasts carrying the filename, playlist id or status
 * name. A loaded or expanded playlist also becomes the shared static currentPlaylist, which later
 * EXPAND and SAVE requests work on.
 */
package com.drametra.laguAremaFC.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580283028_b8bdb5fdf2_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast string in this class begins with this prefix; the extra keys do
	 * not.
	 */
	public static String getActionPrefix() {
		return "com.drametra.laguAremaFC.offline.Audioplayer_1580283028_b8bdb5fdf2.PlaylistManager.";
	}

	/**
	 * Shared across instances: set by successful load or expand broadcasts and by
	 * setCurrentPlaylist, read by EXPAND and SAVE requests.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	/**
	 * The expander and store of the request in progress are kept in fields so onStartCommand and
	 * onDestroy can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStore ioTask;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value given to setStatus; broadcasts send its name and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1580283028_b8bdb5fdf2_PlaylistManager() {
		super("Audioplayer_1580283028_b8bdb5fdf2_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent with no
	 * max-age extra gets one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(
				"com.drametra.laguAremaFC.offline.Audioplayer_1580283028_b8bdb5fdf2.PlaylistManager.action.LOAD",
				null, context,
				Audioplayer_1580283028_b8bdb5fdf2_PlaylistManager.class);
		intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null when the file is missing, fails, was cancelled or is stale;
	 * each outcome except cancellation sets its own status.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before load so a concurrent CANCEL can mark this store cancelled.
		ioTask = new Playlist.PlaylistStore();
		if (ioTask != null) {
			try {
				final long now = System.currentTimeMillis();
				ioTask.load(this, filename);
				if (!ioTask.isCancelled() && !ioTask.hasFailed()) {
					// Age is measured from a time taken before loading, and a future timestamp
					// counts as stale too; e.g. with maxAgeMillisecs 86,400,000 and a timestamp
					// 90,000,000 ms before now, age exceeds the limit and STALE is set.
					long age = now - ioTask.timestamp;
					if ((maxAgeMillisecs > 0)
							&& ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = ioTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only of a fresh playlist; a stale one is never read
					// from the store.
					AudioService.onPlaylistLoaded(playlist);
				} else if (ioTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last committed by any instance, falling back to UNKNOWN when none is
	 * stored, so callers need only a context, not the running service.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.drametra.laguAremaFC.offline.Audioplayer_1580283028_b8bdb5fdf2.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A missing playlist or filename, or an IOException, falls through to ERROR_SAVING and an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			ioTask = new Playlist.PlaylistStore(playlist);
			if (ioTask == null) {
				return;
			}
			try {
				ioTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error handling below, which every other path reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the stored preference are updated together so broadcasts and the static
	 * readers see the same value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must exist before any intent is handled,
		// which the service lifecycle ensures.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. Only a loading or saving store or a pending or
		// running expansion is stopped.
		final boolean notSaving = status != PlaylistStatus.SAVING;
		if (notSaving && (ioTask != null)
				&& (ioTask.isLoading() || ioTask.isSaving())) {
			ioTask.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.drametra.laguAremaFC.offline.Audioplayer_1580283028_b8bdb5fdf2.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is stored before the filename is checked, so a request with no filename
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.drametra.laguAremaFC.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// A CANCEL seen at any point, even after loadPlaylist returned a playlist and
					// told AudioService, turns the outcome into CANCELLED_LOADING and an error
					// broadcast.
					if (cancelled
							|| ((ioTask != null) && ioTask.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// The broadcast carries the status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.drametra.laguAremaFC.offline.Audioplayer_1580283028_b8bdb5fdf2.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Captured so the error broadcasts below can name the playlist.
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					final int filesResId = intent.getIntExtra(
							"com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.drametra.laguAremaFC.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.drametra.laguAremaFC.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.drametra.laguAremaFC.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the SAVE_AFTER_EXPANDING extra set to true and
					// a filename other than the empty string.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.drametra.laguAremaFC.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id, name and four
							// defaults, then builds a new playlist from four string arrays read
							// from the given resource ids.
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.defaultTrackType = playlist.defaultTrackType;
								expander.defaultDescription = playlist.defaultDescription;
								expander.defaultTitle = playlist.defaultTitle;
								expander.defaultImage = playlist.defaultImage;
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// Checked before the result so a CANCEL during expand reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// AudioService and receivers hear of the expansion, and the broadcast
						// makes it current, before any save, whose SAVING and SAVED or
						// ERROR_SAVING statuses then replace EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist exists, so the error broadcast has neither filename nor
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.drametra.laguAremaFC.offline.Audioplayer_1580283028_b8bdb5fdf2.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; savePlaylist turns a null one into
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.drametra.laguAremaFC.offline.Audioplayer_1580283028_b8bdb5fdf2.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts while the worker is
	 * still busy with an earlier request; the CANCEL intent is still passed on to the queue, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.drametra.laguAremaFC.offline.Audioplayer_1580283028_b8bdb5fdf2.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (ioTask != null) {
					ioTask.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Receivers must cope with the filename or playlist id being absent, since each is added only
	 * when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.drametra.laguAremaFC.offline.Audioplayer_1580283028_b8bdb5fdf2.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.drametra.laguAremaFC.offline.Audioplayer_1580283028_b8bdb5fdf2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final Playlist playlist,
			final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.drametra.laguAremaFC.offline.Audioplayer_1580283028_b8bdb5fdf2.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before sendBroadcast, so receivers can read it through
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.drametra.laguAremaFC.offline.Audioplayer_1580283028_b8bdb5fdf2.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.drametra.laguAremaFC.offline.Audioplayer_1580283028_b8bdb5fdf2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * commit writes synchronously, so the worker moves on only once getStatus can read the new
	 * value.
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				"com.drametra.laguAremaFC.offline.Audioplayer_1580283028_b8bdb5fdf2.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
}

package com.drametra.laguAremaFC.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link IntentService} that handles background operations for {@link Playlist} objects. It can
 * load or save playlists, and it can expand playlists with tracks taken from string array
 * resources.
 */
public class Audioplayer_1580283187_743df4d885_PlaylistManager extends IntentService
{
	/**
	 * The current playlist that is loaded or expanded by the service.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The current status of the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set to true when a cancel action is received.
	 */
	private volatile boolean cancelled;

	/**
	 * Provides functionality for loading and saving a Playlist.
	 */
	private volatile Playlist.PlaylistStore playlistStore;

	/**
	 * Provides functionality for expanding a Playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Sends local broadcasts about the results of the service's operations.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates a new instance of PlaylistManager.
	 */
	public Audioplayer_1580283187_743df4d885_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audioplayer_1580283187_743df4d885_PlaylistManager");
	}

	/**
	 * Returns a new intent for loading a playlist from a file.
	 *
	 * @param context  a Context within which to launch the intent
	 * @param filename the name of the file to load
	 * @return the intent
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		// Intents of this action are queued and handled one at a time on the worker thread.
		Intent intent = new Intent(Action.LOAD, null, context,
			Audioplayer_1580283187_743df4d885_PlaylistManager.class);
		intent.putExtra(Extra.FILENAME, filename);
		// A max age of 0 turns off the staleness check. An intent with no max age extra gets the
		// one-day default in onHandleIntent instead.
		intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Read the playlist from the file with the given name.
	 *
	 * @param filename      the name of the file to load
	 * @param maxAgeMillis  the age in milliseconds after which the file is considered too stale;
	 *                      a value of 0 or less disables this check
	 * @return the playlist, or <code>null</code> if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;

		// A new store is made for each load and kept in the field, so that a cancel in
		// onStartCommand or onDestroy reaches the load that is running.
		playlistStore = new Playlist.PlaylistStore();

		if (playlistStore != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading is not counted
				// toward the file's age.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed()))
				{
					// playlist is loaded
					long lastModifiedMillis = playlistStore.timestamp;
					// A negative value means the file was modified after currentTime. With a
					// positive max age this also counts as stale. Example: max age 86400000 (24 *
					// 60 * 60 * 1000) and a file modified 90000000 ms ago gives STALE.
					long millisSinceLastModification = currentTime - lastModifiedMillis;

					// if modified more than max age ago, don't load the playlist
					if ((maxAgeMillis > 0) && ((millisSinceLastModification < 0) ||
							(millisSinceLastModification > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist is only built and passed on when the file is fresh. A stale
						// file returns null with status STALE.
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// pass the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Read the {@link PlaylistStatus} from the {@link Audioplayer_1580283187_743df4d885_PlaylistManager}'s shared preferences
	 * file. The status in the shared preferences file might not be the same as the service's current
	 * status.
	 *
	 * @param contextWrapper a {@link ContextWrapper} used to access the shared preferences
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// This preferences file and the "STATUS" key must match writeStatus. Otherwise readStatus
		// always returns UNKNOWN.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			"com.drametra.laguAremaFC.offline.Audioplayer_1580283187_743df4d885.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
			{
				String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// A stored name that matches no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	/**
	 * Returns the prefix that all actions handled by the service have.
	 *
	 * @return the prefix
	 */
	public static String getActionPrefix()
	{
		return "com.drametra.laguAremaFC.offline.Audioplayer_1580283187_743df4d885.PlaylistManager.";
	}

	/**
	 * Set the {@link Audioplayer_1580283187_743df4d885_PlaylistManager}'s current {@link Playlist} to the given object.
	 *
	 * @param playlist the new value for the singleton
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Save the given playlist to a file.
	 *
	 * @param p        the playlist to save
	 * @param filename the name of the file to save to
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if ((p == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// A null or empty file name, or a null playlist, is reported as ERROR_SAVING without
			// touching any file.
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(p);

			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the current status of the {@link Audioplayer_1580283187_743df4d885_PlaylistManager}.
	 *
	 * @param status the status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Every status change is written through with commit, which is synchronous, so the static
		// readers see it as soon as setStatus returns.
		writeStatus("STATUS", status);
	}

	/**
	 * Broadcasts an update that the current {@link Playlist} has been saved to a local file.
	 *
	 * @param filename the name of the file
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction(Broadcast.PLAYLIST_SAVED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(Extra.FILENAME, filename);
		broadcastManager.sendBroadcast(responseIntent);
	}

	/**
	 * Writes the name of a status to the {@link Audioplayer_1580283187_743df4d885_PlaylistManager}'s shared preferences file.
	 *
	 * @param key   the key
	 * @param value the new value
	 */
	private void writeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sp = getSharedPreferences(
			"com.drametra.laguAremaFC.offline.Audioplayer_1580283187_743df4d885.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error together with the current status.
	 *
	 * @param filename   the name of the file that the error was related to (may be <code>null</code>)
	 * @param playlistId the ID of the playlist that the error was related to (may be <code>null</code>)
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction(Broadcast.ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(Extra.STATUS, status.name());
		if (filename != null)
		{
			responseIntent.putExtra(Extra.FILENAME, filename);
		}
		if (playlistId != null)
		{
			responseIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}

	/**
	 * Returns the current playlist that is loaded or expanded by the service.
	 *
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expand can be followed by a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A store that is saving is left to finish, so a half-written file is not abandoned. Loads
		// and expansions are cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
			(playlistStore.isLoading() || playlistStore.isSaving()))
		{
			playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (Action.LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Extra.FILENAME);
				// defaults to one day
				long maxAgeMilliSecs =
					intent.getLongExtra(Extra.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
					// The cancel flags are set on the main thread in onStartCommand. Being
					// volatile, they are seen here on the worker thread.
					if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (p == null)
						{
							Intent responseIntent = new Intent();
							responseIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND
							// or ERROR_LOADING.
							responseIntent.putExtra(Extra.STATUS, status.name());
							responseIntent.putExtra(Extra.FILENAME, filename);
							broadcastManager.sendBroadcast(responseIntent);
						}
						else if (p != null)
						{
							Intent responseIntent = new Intent();
							responseIntent.setAction(Broadcast.PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before broadcasting, so receivers calling
							// getCurrentPlaylist get the new one.
							Audioplayer_1580283187_743df4d885_PlaylistManager.currentPlaylist = p;
							responseIntent.putExtra(Extra.FILENAME, filename);
							responseIntent.putExtra(Extra.PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
					}
				}
			}
			else if (Action.EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist left by a previous load, expand or
				// setCurrentPlaylist. With none, the result is ERROR_EXPANDING.
				Playlist pl = Audioplayer_1580283187_743df4d885_PlaylistManager.currentPlaylist;
				String playlistId = null;
				Playlist result = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfterExpanding = false;

				if (pl != null)
				{
					playlistId = pl.id;

					// Resource ids default to 0. getStringArray then throws
					// Resources.NotFoundException, so callers must supply all four ids.
					filesResId = intent.getIntExtra(
						Audioplayer_1580283187_743df4d885_PlaylistManager.Extra.FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(
						Audioplayer_1580283187_743df4d885_PlaylistManager.Extra.TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
						Audioplayer_1580283187_743df4d885_PlaylistManager.Extra.DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
						Audioplayer_1580283187_743df4d885_PlaylistManager.Extra.TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Audioplayer_1580283187_743df4d885_PlaylistManager.Extra.FILENAME);
					// A null file name passes this check. In that case savePlaylist later reports
					// ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding =
							intent.getBooleanExtra(Audioplayer_1580283187_743df4d885_PlaylistManager.Extra.SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if (pl != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander is stored in the field before the work starts, so a
							// cancel can reach it while tracks are added.
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);

							if (expander != null)
							{
								// load string arrays from the resources
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// copy the attributes of the current playlist to the expanded one
								expander.defaultTrackType = pl.defaultTrackType;
								expander.defaultDescription = pl.defaultDescription;
								expander.defaultTitle = pl.defaultTitle;
								expander.defaultImage = pl.defaultImage;

								result = expander.expand(files, titles, descriptions, trackTypes)
										.toPlaylist();
							}
						}
					}

					// This is checked even when no expansion ran, because the field may still hold
					// an expander from an earlier intent.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (result != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// pass the expanded playlist to the audio service
							AudioService.onPlaylistExpanded(result);
							if (result != null)
							{
								Intent responseIntent = new Intent();
								responseIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// From here on, a SAVE action saves the expanded playlist.
								Audioplayer_1580283187_743df4d885_PlaylistManager.currentPlaylist = result;
								responseIntent.putExtra(Extra.PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(responseIntent);
							}
							if (saveAfterExpanding)
							{
								// Saving happens after the EXPANDED broadcast, so the status moves
								// from EXPANDED to SAVING to SAVED or ERROR_SAVING.
								savePlaylist(result, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (Action.SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist p = Audioplayer_1580283187_743df4d885_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(Extra.FILENAME);
				// With no current playlist, this reports ERROR_SAVING.
				savePlaylist(p, filename);
			}
			else if (Action.CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (Action.CANCEL.equals(action))
			{
				// Cancelling is done here because onStartCommand runs on the main thread at once,
				// while onHandleIntent would only see the intent after the running work ends.
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

/**
 * Static class holding constants that are used as actions in intents sent to the service.
 */
public static class Action
{
	public static final String LOAD =
		"com.drametra.laguAremaFC.offline.Audioplayer_1580283187_743df4d885.PlaylistManager.action.LOAD";
	public static final String SAVE =
		"com.drametra.laguAremaFC.offline.Audioplayer_1580283187_743df4d885.PlaylistManager.action.SAVE";
	public static final String EXPAND =
		"com.drametra.laguAremaFC.offline.Audioplayer_1580283187_743df4d885.PlaylistManager.action.EXPAND";
	public static final String CANCEL =
		"com.drametra.laguAremaFC.offline.Audioplayer_1580283187_743df4d885.PlaylistManager.action.CANCEL";
}

/**
 * Static class containing constants that are used by the service to broadcast messages.
 */
public static class Broadcast
{
	/**
	 * {@link String} constants used with {@link LocalBroadcastManager} to identify broadcasts sent
	 * by this service.
	 */
	public static final String ERROR =
		"com.drametra.laguAremaFC.offline.Audioplayer_1580283187_743df4d885.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_LOADED =
		"com.drametra.laguAremaFC.offline.Audioplayer_1580283187_743df4d885.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED =
		"com.drametra.laguAremaFC.offline.Audioplayer_1580283187_743df4d885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED =
		"com.drametra.laguAremaFC.offline.Audioplayer_1580283187_743df4d885.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED =
		"com.drametra.laguAremaFC.offline.Audioplayer_1580283187_743df4d885.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
}

/**
 * Static class that contains constants for the intent extras used by the service.
 */
public static class Extra
{
	public static final String
		FILES_RES_ID =
			"com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String
		TITLES_RES_ID =
			"com.drametra.laguAremaFC.offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String
		DESCRIPTIONS_RES_ID =
			"com.drametra.laguAremaFC.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String
		TRACK_TYPES_RES_ID =
			"com.drametra.laguAremaFC.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String FILENAME =
		"com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS =
		"com.drametra.laguAremaFC.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String STATUS =
		"com.drametra.laguAremaFC.offline.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID =
		"com.drametra.laguAremaFC.offline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String
		SAVE_AFTER_EXPANDING =
			"com.drametra.laguAremaFC.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
}

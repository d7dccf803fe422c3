package com.drametra.laguAremaFC.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player's screen and the app's start. It loads the playlist through PlaylistManager (on the
 * first start, when there is no saved playlist yet, it expands the playlist from the arrays and
 * has it saved), lists the tracks' titles, and shows a track's info when the track is tapped:
 * dialog 3 while the info is fetched, then dialog 2 with it.
 */
public class AudioPlayer extends Activity {
    private static final String TAG             = "AudioPlayer";

    /**
     * The file the playlist is saved in, in the app's private files; also the playlist's id.
     */
    static final String         PLAYLIST_FILE   = "playlist";

    String  trackTitle;
    String  trackArtist;
    String  trackAlbum;
    String  trackGenre;
    String  trackDetails;
    String  trackLocation;
    boolean trackInfoReady;
    String  trackInfoError;

    /**
     * Dialog 2's text, made by updateTrackInfo from the track fields.
     */
    private String          trackInfoText   = "";
    private TrackAdapter    adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                refreshControls(AudioPlayer.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);

        final RecyclerView  trackList   = findViewById(R.id.track_list);

        adapter = new TrackAdapter();
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);

        final IntentFilter  filter      = new IntentFilter();

        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        // PlaylistManager's broadcasts carry CATEGORY_DEFAULT, which a filter must name to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * There is no saved playlist: a base playlist becomes current and is expanded from the
     * arrays, then saved, so that the next start loads it.
     */
    private void expandPlaylist() {
        final Playlist  playlist    = new Playlist(PLAYLIST_FILE, getString(R.string.app_name));

        playlist.defaultTrackType   = "audio/wav";
        PlaylistManager.setCurrentPlaylist(playlist);

        final Intent    expand      = new Intent(this, PlaylistManager.class);

        expand.setAction(PlaylistManager.ACTION_EXPAND);
        expand.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        expand.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        expand.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        expand.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    /**
     * Shows dialog 3 and fetches the track's info on a background thread. TrackInfoTask runs
     * there, and so does onTrackInfoLoaded, which it calls on success. A failure of the task
     * leaves its message in trackInfoError, and the player then reports it with AudioPlayer$19.
     */
    private void showTrackInfo(final AudioItem item) {
        trackInfoError = null;
        showDialog(3);

        final TrackInfoTask task    = new TrackInfoTask(this, item, new AudioPlayer$16(this, item));

        new Thread(new Runnable() {
            @Override
            public void run() {
                task.run();

                if (trackInfoError != null) {
                    Log.w(TAG, trackInfoError);
                    runOnUiThread(new AudioPlayer$19(AudioPlayer.this));
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            case 3:
                final ProgressDialog    progress    = new ProgressDialog(this);

                progress.setIndeterminate(true);
                progress.setMessage(getString(R.string.getting_track_info));
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfoText);
        }
    }

    /**
     * Reads the metadata of the track that trackInfo locates. It is called off the main thread
     * (from TrackInfoTask) and answers on the main thread: AudioPlayer$17 with the metadata when
     * the source has any, AudioPlayer$18 when it has none, AudioPlayer$19 when it can't be read.
     */
    static void onTrackInfoLoaded(final AudioPlayer player, final AudioItem item, TrackInfo trackInfo) {
        final MediaMetadataRetriever    retriever   = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(player, trackInfo.uri);

            final Metadata  metadata    = new Metadata();

            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album  = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.genre  = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);

            if (metadata.artist != null || metadata.album != null || metadata.genre != null) {
                player.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AudioPlayer$17(player, item).onMetadata(metadata);
                    }
                });
            } else {
                player.runOnUiThread(new AudioPlayer$18(player, item));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read the metadata of " + item.location, e);
            player.runOnUiThread(new AudioPlayer$19(player));
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * Ends the progress state, which on this screen is dialog 3.
     */
    static void hideProgress(AudioPlayer player) {
        player.removeDialog(3);
    }

    /**
     * Puts the track fields into dialog 2's text, one line each; a field with no value is left
     * out.
     */
    static void updateTrackInfo(AudioPlayer player) {
        final StringBuilder text    = new StringBuilder();

        player.appendField(text, R.string.track_info_title, player.trackTitle);
        player.appendField(text, R.string.track_info_artist, player.trackArtist);
        player.appendField(text, R.string.track_info_album, player.trackAlbum);
        player.appendField(text, R.string.track_info_genre, player.trackGenre);
        player.appendField(text, R.string.track_info_details, player.trackDetails);
        player.appendField(text, R.string.track_info_location, player.trackLocation);
        player.trackInfoText = text.toString();
    }

    /**
     * Brings the player's controls up to date. The screen's one control is the track list, which
     * shows the current playlist's tracks.
     */
    static void refreshControls(AudioPlayer player) {
        player.adapter.setTracks(PlaylistManager.getCurrentPlaylist().tracks);
    }

    private void appendField(StringBuilder text, int formatId, String value) {
        if (value != null && !"".equals(value)) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(getString(formatId, value));
        }
    }

    /**
     * Lists the tracks' titles; a tap on one shows its track info.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem>   tracks  = new ArrayList<>();

        void setTracks(List<AudioItem> tracks) {
            this.tracks.clear();
            this.tracks.addAll(tracks);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View  view    = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
            final RecyclerView.ViewHolder   holder  = new RecyclerView.ViewHolder(view) {
            };

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTrackInfo(tracks.get(holder.getAdapterPosition()));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(tracks.get(position).title);
        }
    }
}

/*
 * Plays a list of tracks handed in by a start intent, keeping one MediaPlayer, the list and the
 * current index in static fields so activities can read them. onStartCommand loads the list and
 * index, broadcasts a start event, posts a foreground notification with a custom layout, then
 * builds a fresh player that prepares the stream asynchronously and starts once ready.
 * Notification buttons send broadcasts that the receiver registered in onCreate turns into
 * pause/resume, next, previous or exit. Next and previous go through changeTrack, and a finished
 * track goes through onCompletion; both pick an index, broadcast it, rebuild the player and
 * refresh the notification. Bound clients reach the instance through PlayerBinder to seek, toggle
 * and read position and duration.
 */
package com.seldelio.mystreaming.russiansong.timati;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Shared player; every track change releases the old instance and stores a new one here, so
     * callers must re-read this field rather than keep a reference.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Replaced wholesale on each start command from the "SONGS" extra; currentSelected always
     * indexes into this list.
     */
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    /**
     * Index of the current track, wrapped within 0..size-1 by next, previous and completion, or
     * chosen at random in "main" mode.
     */
    static public int currentSelected;
    /**
     * Duration in milliseconds of the last prepared track, written by the prepared listeners; it
     * keeps the previous track's value until the new one finishes preparing.
     */
    public static int durt = 0;
    final IBinder mBinder = new PlayerBinder();
    public static String track_url_start;
    public static String trackID;
    /**
     * Mode from the "ACTIVITY" extra: "offline" keeps URLs as stored, and "main" makes every track
     * change pick a random index.
     */
    public static String currentActivity;
    /**
     * Rebuilt by noti and null until the first start command, which is why changeTrack and
     * onCompletion check it before refreshing.
     */
    NotificationCompat.Builder not;
    RemoteViews contentView;
    public static final String INTENT_BASE_NAME = "com.seldelio.mystreaming.russiansong.timati.PlayerService";
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";

    /**
     * The same constants build the button PendingIntents in setListeners and the filter in
     * onCreate, so they only need to match each other.
     */
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "musicplayer.next";
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "musicplayer.previous";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "musicplayer.play";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "musicplayer.pause";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "musicplayer.close";


    @Override
    public void onPrepared(MediaPlayer mPlayer) {
        mediaPlayer.start();
        if (mPlayer == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    /**
     * Reads the "SONGS", "SELECTED" and "ACTIVITY" extras, so a start intent without them fails
     * here. stopForeground drops any earlier notification before noti posts the new one.
     */
    @Override
    public int onStartCommand(final Intent intent, int flag, int startId) {

        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED",0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        stopForeground(true);
        // Spaces become %20 for streamed URLs, so "a b.mp3" is requested as "a%20b.mp3"; in
        // "offline" mode the next line restores the raw path.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        // Receivers get the chosen index under "SELECT" so a list screen can mark the playing
        // track.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAY_START);
        broadcastIntent.putExtra("SELECT", currentSelected);
        sendBroadcast(broadcastIntent);

        noti(songArray, currentSelected);


        // The previous player is released before a new one is created, so only one stream plays at
        // a time.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        // A freshly constructed player is never playing, so this branch is always taken.
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mPlayer) {
                        mPlayer.start();
                        // The duration is read only after preparation, since the stream's length
                        // is unknown before then.
                        durt = mPlayer.getDuration();
                    }
                });
            } catch (Exception e) {
            }
        }

        // The system will not recreate the service after killing it unless a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Handles notification button broadcasts; every branch except close edits the existing
     * builder's view and reposts it under id 5, which replaces the shown notification instead of
     * adding another.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //Check to see what action caused the receiver to be fired
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                //Change the views and set a new image on playbutton
                not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                // pauseTrack decides pause or resume from whether the player is currently playing,
                // not from which button was pressed.
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                //Change the views and set a new image on playbutton
                not.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                //move to next track by incrementing the position of the current song
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected = ++currentSelected;
                }

                // changeTrack may swap the index for a random one in "main" mode, so the name
                // shown next is read after the call.
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole process rather than just this service, so onDestroy's cleanup is
                // not reached.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // move to previous track, wrapping around to the last one
                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected = --currentSelected;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }
        }
    };

    /**
     * Toggles playback through mPausePlay, passing the current position so a resume continues from
     * the same spot, then sets the preview screen's shared button image: the pause icon after
     * resuming, the play icon after pausing. Does nothing while no player exists.
     */
    public void pauseTrack() {
        boolean isPlay;
        Drawable playPauseDrawable;
        if (mediaPlayer != null) {
            isPlay = mPausePlay(currentPositions());
            if (isPlay) {
                {
                    Resources res = getResources();
                    // The theme-aware getDrawable overload exists from API 21; older devices use
                    // the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        playPauseDrawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                    } else {
                        playPauseDrawable = res.getDrawable(R.mipmap.pausse);
                    }
                    // The preview screen's static button may be null when that screen is not open,
                    // so the image update is skipped.
                    if (PreviewActivity.playPauseButton != null) {
                        PreviewActivity.playPauseButton.setImageDrawable(playPauseDrawable);
                    }
                }
            } else {
                {
                    Resources res = getResources();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        playPauseDrawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                    } else {
                        playPauseDrawable = res.getDrawable(R.mipmap.playys);
                    }
                    if (PreviewActivity.playPauseButton != null) {
                        PreviewActivity.playPauseButton.setImageDrawable(playPauseDrawable);
                    }
                }
            }
        }
    }

    /**
     * Sets the index to id, except in "main" mode where a random index replaces it, possibly the
     * same track. It then broadcasts ACTION_PLAY_CHANGE with the index, track id and lyrics,
     * releases the current player, starts preparing a new one and reposts the notification if one
     * exists.
     */
    public void changeTrack(int id) {
        currentSelected = id;

        if (currentActivity.equals("main")) {
            Random generator = new Random();
            // nextInt needs a non-empty list; with 10 tracks it returns 0..9.
            int randomIndex = generator.nextInt(songArray.size());
            currentSelected = randomIndex;
        }

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAY_CHANGE);
        broadcastIntent.putExtra("SELECT", currentSelected);
        broadcastIntent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        broadcastIntent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(broadcastIntent);

        // Stopping and releasing first keeps the old stream from overlapping the new one.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mPlayer) {
                        mPlayer.start();
                        durt = mPlayer.getDuration();
                    }
                });
            } catch (Exception e) {
            }
        }

        // Skipped until noti has built a notification once.
        if (not != null) {
            noti(songArray, currentSelected);
        }
    }

    /**
     * Returns true when it resumed and false when it paused. On resume it seeks to i first;
     * pauseTrack passes the current position, so playback continues where it stopped.
     */
    public boolean mPausePlay(int i) {
        boolean bool = false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            bool = false;
        } else {
            mediaPlayer.seekTo(i);
            mediaPlayer.start();
            bool = true;
        }
        return bool;
    }


    /**
     * Seeking also starts playback, so calling this while paused resumes at pos milliseconds.
     */
    public void seekPosition(int pos) {
        mediaPlayer.seekTo(pos);
        mediaPlayer.start();
    }

    /**
     * Cached value, 0 before any track has been prepared.
     */
    public int maxDurations() {
        return durt;
    }

    /**
     * Reads the live position in milliseconds; throws if no player has been created yet.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * The client that binds calls getService to obtain the running instance and call its methods
     * directly.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Advances with wrap-around, then in "main" mode overrides the index with a random one. The
     * rest mirrors changeTrack but broadcasts ACTION_PLAY_COMPLETED without lyrics; the new player
     * registers this service again as completion listener, so the list keeps advancing track after
     * track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            ++currentSelected;
        }

        if (currentActivity.equals("main")) {
            Random generator = new Random();
            int randomIndex = generator.nextInt(songArray.size());
            currentSelected = randomIndex;
        }

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAY_COMPLETED);
        broadcastIntent.putExtra("SELECT", currentSelected);
        broadcastIntent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(broadcastIntent);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mPlayer) {
                        mPlayer.start();
                        durt = mPlayer.getDuration();
                    }
                });
            } catch (Exception e) {
            }
        }

        if (not != null) {
            noti(songArray, currentSelected);
        }
    }


    /**
     * Stops only a playing player, then frees it and clears the shared field so later null checks
     * see no player.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // playerReceiver is set when the object is constructed, so this check always passes and
        // the registration from onCreate is undone.
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lists exactly the five button actions; a button action missing here would reach no
        // receiver.
        IntentFilter iF = new IntentFilter();
        iF.addAction(NOTIFY_NEXT);
        iF.addAction(NOTIFY_PREVIOUS);
        iF.addAction(NOTIFY_PAUSE);
        iF.addAction(NOTIFY_PLAY);
        iF.addAction(NOTIFY_CLOSE);
        registerReceiver(playerReceiver, iF);
    }

    /**
     * Builds a new builder and RemoteViews on each call, with a content intent opening
     * PreviewActivity carrying the index, lyrics and a "NOTI" marker, then posts it as foreground
     * notification id 5. The parameter shadows the static field, so the index passed in is the one
     * shown.
     */
    public void noti(ArrayList<ItemListTrack> tracks, int currentSelected) {

        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("LYRICS", tracks.get(currentSelected).getTrackLyrics());
        intent.putExtra("NOTI", "notification");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so tapping the notification opens the latest track.
        PendingIntent switchIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        not = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(tracks.get(currentSelected).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(switchIntent)
                .setCustomContentView(contentView);


        not.getContentView().setTextViewText(R.id.player_song_name, tracks.get(currentSelected).getTrackName());
        setListeners(contentView);


        startForeground(5, not.build());
    }


    /**
     * Every button gets a broadcast PendingIntent with request code 0; they differ only in action,
     * which is enough for the system to keep them as separate PendingIntents.
     */
    public void setListeners(RemoteViews view) {

        try {
            // Previous track
            PendingIntent pendingIntentPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_PREVIOUS), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pendingIntentPrevious);

            // Close button
            PendingIntent pendingIntentClose = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_CLOSE), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pendingIntentClose);

            // Pause button
            PendingIntent pendingIntentPause = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pendingIntentPause);

            //Next track
            PendingIntent pendingIntentNext = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_NEXT), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pendingIntentNext);

            // Play button
            PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_PLAY), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pendingIntentPlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

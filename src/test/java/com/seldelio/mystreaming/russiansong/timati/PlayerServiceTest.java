/*
 * Drives PlayerService under Robolectric and checks it through what it leaves behind: the latest
 * foreground notification, inflated into a real view whose buttons are clicked, the static
 * PlayerService.mediaPlayer seen through its shadow, the recorded broadcasts, and the static
 * PreviewActivity button. Every track URL is registered with ShadowMediaPlayer before each test,
 * because the shadow player needs media info for each source it loads. start builds a fresh
 * service from a track-list intent and then idles the main looper. Each press or idle runs the
 * posted work, so an assert sees the state the service reached after the step before it.
 */
package com.seldelio.mystreaming.russiansong.timati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Every URL contains a space, so the tests can tell whether the service loaded a track with
     * its spaces escaped as %20, the only form registerMedia registers.
     */
    private static final String[] URLS = {"http://music.test/a song.mp3", "http://music.test/b song.mp3", "http://music.test/c song.mp3"};
    /**
     * Duration in milliseconds given to every registered track; idling this long plays a track to
     * its end.
     */
    private static final int LENGTH = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> controller;
    private PlayerService service;

    @Before
    public void registerMedia() {
        for (String url : URLS) {
            // Only the escaped form is registered, so an online track is expected to reach the
            // player with spaces as %20.
            playable(url.replace(" ", "%20"));
        }
    }

    @After
    public void stopService() {
        // controller is null when no service was started or when a test has already destroyed it
        // and cleared the field.
        if (controller != null) {
            controller.destroy();
        }
    }

    private static void playable(String url) {
        // The second MediaInfo value is the preparation delay; zero lets an asynchronous prepare
        // finish on the next looper idle without advancing the clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(LENGTH, 0));
    }

    private Intent intent(String activity, int selected, String... urls) {
        // Track i gets id "id"+i, name "Song "+i and lyrics "Lyrics "+i, which the asserts on
        // notification text and broadcast extras rely on.
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            songs.add(new ItemListTrack("id" + i, "Song " + i, urls[i], "Lyrics " + i));
        }
        return new Intent(app, PlayerService.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
    }

    private void start(String activity, int selected, String... urls) {
        // Destroys any earlier service first, so a test can restart with a new list without two
        // live services sharing the static player.
        stopService();
        // Flags 0 and start id 1; a later start command on the same controller passes a new id.
        controller = Robolectric.buildService(PlayerService.class, intent(activity, selected, urls)).create().startCommand(0, 1);
        service = controller.get();
        // Runs the work the service posted, such as preparation, without moving the clock, so
        // playback position stays at zero.
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then; with
        // zero it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View notificationView() {
        // Inflates the latest foreground notification's RemoteViews into a new view on every call,
        // so the view reflects the most recent update, and clicks on its buttons fire whatever
        // actions the notification attached.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private void press(int button) {
        notificationView().findViewById(button).performClick();
        idle(0);
    }

    private String songName() {
        return ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString();
    }

    private boolean showsPlay() {
        View view = notificationView();
        boolean play = view.findViewById(R.id.player_play).getVisibility() == View.VISIBLE;
        // Exactly one of Play and Pause must be visible; if both or neither show, the test fails
        // here.
        assertEquals(play, view.findViewById(R.id.player_pause).getVisibility() != View.VISIBLE);
        return play;
    }

    private static boolean plays(int track) {
        return plays(URLS[track].replace(" ", "%20"));
    }

    private static boolean plays(String url) {
        // True only when the static player has exactly this source loaded and is playing; a paused
        // player or any other track gives false.
        return DataSource.toDataSource(url).equals(shadowOf(PlayerService.mediaPlayer).getDataSource())
                && PlayerService.mediaPlayer.isPlaying();
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps the latest broadcast with this action; returns null when none was sent, so a
            // caller's getIntExtra would then throw.
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    private static int image() {
        // Resource id the preview button's current drawable was created from; PreviewActivity must
        // be open, because the field is null before creation and after destroy.
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    private Intent openedByNotification() throws Exception {
        // Fires the notification's content intent as a tap would and takes the activity start it
        // recorded; each call consumes one queued start.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void playsTheSelectedTrackOfAList() {
        start("online", 1, URLS);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Pins the foreground notification id the service uses.
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Song 1", songName());
        // The track is playing, so Pause shows rather than Play.
        assertFalse(showsPlay());
        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertTrue(plays(1));
        assertEquals(LENGTH, service.maxDurations());

        MediaPlayer first = PlayerService.mediaPlayer;
        // A second start command with a new selection: the first player must reach END, that is,
        // be released, and track 0 must play.
        controller.withIntent(intent("online", 0, URLS)).startCommand(0, 2);
        idle(0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(plays(0));
        press(R.id.player_next);
        assertTrue(plays(1));

        // A local path is registered as given, unescaped, and the offline start is expected to
        // load it in that form.
        playable("/music/own song.mp3");
        start("offline", 0, "/music/own song.mp3");
        assertTrue(plays("/music/own song.mp3"));

        // This URL is never registered; loading it must leave the player stopped without the
        // service stopping itself.
        start("online", 0, "http://music.test/missing.mp3");
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pauseAndPlayFromTheNotificationResumeWhereItPaused() {
        start("online", 0, URLS);
        // Advances playback to 5000 ms before pausing.
        idle(5000);
        press(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertTrue(showsPlay());
        press(R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // No time passed between pause and play, so the position must still be 5000 ms, showing
        // that play resumes rather than restarts.
        assertEquals(5000, service.currentPositions());
        assertFalse(showsPlay());

        // With the preview open, the notification buttons must also flip the preview's static
        // button image.
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class).setup();
        press(R.id.player_pause);
        assertEquals(R.mipmap.playys, image());
        press(R.id.player_play);
        assertEquals(R.mipmap.pausse, image());
        preview.destroy();
        // After destroy the preview's button field is null, and pausing from the notification must
        // still work.
        press(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void nextAndPreviousWrapAroundTheList() {
        // Starting at the last index, 2, next must wrap to 0 and previous must wrap back to 2.
        start("online", 2, URLS);
        MediaPlayer old = PlayerService.mediaPlayer;
        press(R.id.player_next);
        // The old player is released, so each change is expected to use a new MediaPlayer.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        assertTrue(plays(0));
        assertEquals("Song 0", songName());
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("Lyrics 0", change.getStringExtra("LYRICS"));

        press(R.id.player_previous);
        assertTrue(plays(2));
        assertEquals("Song 2", songName());
        assertEquals(2, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
    }

    @Test
    public void nextInAShuffledListTellsTheTrackItPlays() {
        // With the main list, the test does not assert which track next picks, only that the
        // broadcast index, track id and playing source agree across ten presses.
        start("main", 0, URLS);
        for (int i = 0; i < 10; i++) {
            press(R.id.player_next);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            int select = change.getIntExtra("SELECT", -1);
            assertEquals("id" + select, change.getStringExtra("TRACKID"));
            assertTrue(plays(select));
        }
    }

    @Test
    public void closeEndsTheProcess() {
        start("online", 0, URLS);
        // Starts at -1 so the test fails if exit is never reached.
        final int[] status = {-1};
        SecurityManager before = System.getSecurityManager();
        // Intercepts System.exit: checkPermission allows everything, including restoring the
        // previous manager, and checkExit records the status and throws so the test JVM keeps
        // running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            press(R.id.player_close);
        } catch (SecurityException expected) {
        } finally {
            // Restored whether or not exit was reached, so later tests run without the trap.
            System.setSecurityManager(before);
        }
        assertEquals(0, status[0]);
    }

    @Test
    public void theNextTrackPlaysWhenOneEnds() {
        // From the last track, idling its full length ends it, and completion must move on to
        // track 0, wrapping around.
        start("online", 2, URLS);
        idle(LENGTH);
        assertTrue(plays(0));
        // The completed broadcast names the track that now plays, not the one that ended.
        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
    }

    @Test
    public void aBoundScreenControlsThePlayer() {
        start("online", 0, URLS);
        // The binder must hand back this same service instance.
        PlayerService bound = ((PlayerService.PlayerBinder) service.onBind(new Intent(app, PlayerService.class))).getService();
        assertSame(service, bound);
        bound.seekPosition(3000);
        idle(0);
        assertEquals(3000, bound.currentPositions());
        assertEquals(LENGTH, bound.maxDurations());
        // pauseTrack toggles: the first call pauses and the second resumes at the sought 3000 ms.
        bound.pauseTrack();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        bound.pauseTrack();
        idle(0);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(3000, bound.currentPositions());
        // changeTrack takes a list index and must play that track.
        bound.changeTrack(1);
        idle(0);
        assertTrue(plays(1));
    }

    @Test
    public void stoppingReleasesThePlayerAndTheButtons() {
        start("online", 0, URLS);
        // Inflated before destroy, so its buttons still hold the notification's actions after the
        // service is gone.
        View buttons = notificationView();
        controller.destroy();
        controller = null;
        assertNull(PlayerService.mediaPlayer);
        // A click after destroy must not create a new player.
        buttons.findViewById(R.id.player_next).performClick();
        idle(0);
        assertNull(PlayerService.mediaPlayer);
    }

    @Test
    public void theNotificationOpensThePreviewWithItsLyricsAndButton() throws Exception {
        start("online", 0, URLS);
        press(R.id.player_next);
        assertEquals("Lyrics 1", openedByNotification().getStringExtra("LYRICS"));
        // Playing track 1 to its end moves to track 2, so the rebuilt content intent must now
        // select 2 and target PreviewActivity.
        idle(LENGTH);
        Intent opened = openedByNotification();
        assertEquals(2, opened.getIntExtra("SELECT", -1));
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class, opened).setup();
        assertEquals("Lyrics 2", ((TextView) preview.get().findViewById(R.id.preview_lyrics)).getText().toString());
        // Track 2 is playing, so the preview starts with the pausse image.
        assertEquals(R.mipmap.pausse, image());
        // The click must pause the player and switch the image to playys.
        PreviewActivity.playPauseButton.performClick();
        idle(0);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, image());
        preview.destroy();
    }
}

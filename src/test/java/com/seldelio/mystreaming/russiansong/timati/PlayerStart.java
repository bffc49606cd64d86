/*
 * Runs itself as a JUnit test from main, so Robolectric sets up the Android environment, and hands
 * the command-line arguments over through a system property. The test registers each given track
 * with ShadowMediaPlayer and starts PlayerService on the list with track 0 selected. It then
 * clicks each named button in the inflated notification, idling the looper one second after the
 * start and after every click. report prints the notification, the player's source and position,
 * and the broadcasts sent since the previous report.
 */
package com.seldelio.mystreaming.russiansong.timati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: Robolectric stands in for the phone. It plays the list given on the command line
 * (the ACTIVITY word, then "name=url" for each track) in PlayerService and presses the named
 * notification buttons (previous, play, pause, next, close) in order, printing what follows each step.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    public static void main(String[] args) {
        // Makes Robolectric instrument Android classes at run time instead of using
        // pre-instrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // JUnit builds the test instance itself, so the arguments travel through a system
        // property, joined with newlines here and split again in run.
        System.setProperty("player.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(PlayerStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 only when the run passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<DataSource, String> sources = new HashMap<>();
    private PlayerService service;

    @Test
    public void run() {
        String[] args = System.getProperty("player.args").split("\n");
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        List<String> buttons = new ArrayList<>();
        // Index 0 is the ACTIVITY word; each argument without '=' is a button name, kept in order.
        for (int i = 1; i < args.length; i++) {
            int split = args[i].indexOf('=');
            if (split < 0) {
                buttons.add(args[i]);
                continue;
            }
            String url = args[i].substring(split + 1);
            // The track id is its position in the list and the lyrics are empty; the name is the
            // text before the first '='.
            songs.add(new ItemListTrack(String.valueOf(songs.size()), args[i].substring(0, split), url, ""));
            // The URL is registered both as given and with spaces as %20, since either form may
            // reach the player, and both map back to the given text for report.
            for (String source : new String[] {url, url.replace(" ", "%20")}) {
                sources.put(DataSource.toDataSource(source), source);
                // 180000 ms duration with a 100 ms preparation delay, which the one-second idles
                // cover.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(180000, 100));
            }
        }
        Intent intent = new Intent(app, PlayerService.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", 0).putExtra("ACTIVITY", args[0]);
        service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        report("start");
        for (String button : buttons) {
            int id = app.getResources().getIdentifier("player_" + button, "id", app.getPackageName());
            // getIdentifier returns 0 when no id is named player_ plus the button, so an unknown
            // button stops the run.
            if (id == 0) {
                throw new IllegalArgumentException("no button " + button);
            }
            notificationView().findViewById(id).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            report(button);
        }
    }

    private View notificationView() {
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private void report(String step) {
        View view = notificationView();
        MediaPlayer player = PlayerService.mediaPlayer;
        System.out.println(step + ": notification \"" + ((TextView) view.findViewById(R.id.player_song_name)).getText()
                + "\" showing " + (view.findViewById(R.id.player_play).getVisibility() == View.VISIBLE ? "Play" : "Pause")
                + "; player " + sources.get(shadowOf(player).getDataSource())
                + (player.isPlaying() ? " playing at " + player.getCurrentPosition() + " ms" : " not playing"));
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            System.out.println("  broadcast " + sent.getAction() + " " + sent.getExtras());
        }
        // Cleared so each step prints only its own broadcasts.
        shadowOf(app).clearBroadcastIntents();
    }
}

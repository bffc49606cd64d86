/*
 * Shows the lyrics passed in the LYRICS extra, with a play/pause button that mirrors the static
 * PlayerService player and asks the service by broadcast to toggle it. While the activity is open
 * the button sits in a static field, and onDestroy clears it, so any code outside the activity
 * that reaches the button must allow for null.
 */
package com.seldelio.mystreaming.russiansong.timati;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class PreviewActivity extends Activity {

    public static ImageButton playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));

        playPauseButton = findViewById(R.id.preview_play_pause);
        // The image reflects the player's state at creation time.
        playPauseButton.setImageResource(isPlaying() ? R.mipmap.pausse : R.mipmap.playys);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the service's own Pause / Play path updates the notification and this button
                sendBroadcast(new Intent(isPlaying() ? PlayerService.NOTIFY_PAUSE : PlayerService.NOTIFY_PLAY));
            }
        });
    }

    /**
     * The static player is null until the service has made one, so a missing player counts as not
     * playing.
     */
    private static boolean isPlaying() {
        return PlayerService.mediaPlayer != null && PlayerService.mediaPlayer.isPlaying();
    }

    @Override
    protected void onDestroy() {
        playPauseButton = null;
        super.onDestroy();
    }
}

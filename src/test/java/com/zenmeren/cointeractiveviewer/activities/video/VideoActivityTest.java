/*
 * Starts the video screen with a fixed URI, title and red background, then checks playback setup
 * and the action bar that touch toggles. It also checks that the title and the share menu appear
 * only when the intent asks for them. The screenshot action runs with a shadow retriever that
 * records whether the capture opened the video on the main thread. The capture ends in an error
 * dialog here, so the test idles until that dialog shows and then checks the capture ran off the
 * main thread.
 */
package com.zenmeren.cointeractiveviewer.activities.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.concurrent.Callable;

public class VideoActivityTest extends TestSupport {

    /** Notes whether a capture opened the video on the main thread. */
    @Implements(MediaMetadataRetriever.class)
    public static class ThreadNotingRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Static, so the test can read it after the shadow instance is gone; it is only ever
         * OR-ed, so a single main-thread call keeps it true.
         */
        static boolean onMainThread;

        @Implementation
        protected void setDataSource(Context context, Uri uri) {
            // Compares the calling thread's looper with the main looper before delegating, so the
            // shadow's normal behaviour is unchanged.
            onMainThread |= Looper.myLooper() == Looper.getMainLooper();
            super.setDataSource(context, uri);
        }
    }

    private VideoActivity start(boolean asked) {
        // One flag drives both EXTRA_SHOW_TITLE and EXTRA_SHARE_SCREENSHOT, so a call gives either
        // the full screen or the bare one.
        Intent i = new Intent().putExtra("EXTRA_VIDEO_URI", Uri.parse("file:///v.mp4")).putExtra("EXTRA_VIDEO_TITLE", "Vt")
                .putExtra("EXTRA_SHOW_TITLE", asked).putExtra("EXTRA_SHARE_SCREENSHOT", asked).putExtra("EXTRA_BACKGROUND_COLOR", Color.RED);
        return Robolectric.buildActivity(VideoActivity.class, i).setup().get();
    }

    @Test
    @Config(shadows = ThreadNotingRetriever.class)
    public void playsTogglesBarAndSharesOnlyWhenAsked() throws Exception {
        VideoActivity a = start(true);
        VideoView video = (VideoView) a.findViewById(R.id.activity_video_video_view);
        assertEquals("file:///v.mp4", shadowOf(video).getVideoURIString());
        assertEquals(Color.RED, ((ColorDrawable) a.findViewById(R.id.activity_video_root_layout).getBackground()).getColor());
        assertEquals("Vt", a.getSupportActionBar().getTitle().toString());
        // The bar starts hidden, and a touch release on the video shows it.
        assertFalse(a.getSupportActionBar().isShowing());
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(a.getSupportActionBar().isShowing());

        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(R.id.action_single));
        // The capture completes asynchronously, so the main looper is idled until the error dialog
        // exists.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals("Unexpected error while capturing the screen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ThreadNotingRetriever.onMainThread);

        a = start(false);
        // Without EXTRA_SHOW_TITLE the title is empty, and without EXTRA_SHARE_SCREENSHOT no menu
        // items are added.
        assertEquals("", a.getSupportActionBar().getTitle().toString());
        menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
    }
}

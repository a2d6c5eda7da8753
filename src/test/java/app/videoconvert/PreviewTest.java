/*
 * These Robolectric tests cover the preview both tools share. openTool makes a 6 s clip, opens a
 * tool on it and lets 1 s pass. The tests drag timeline handles with AppDriver.drag, play and
 * pause through iv_play, and read the player's position, the play button's icon and alpha, and the
 * latest toast.
 */
package app.videoconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bsoft.videoeditorv2.activity.MainActivity;
import com.bsoft.videoeditorv2.video.VideoTimelineView;
import com.google.android.material.tabs.TabLayout;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.videostareditor.video.maker.star.R;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity openTool(int toolButton) {
        File video = AppDriver.makeVideo(new File(folder.getRoot(), "clip.mp4"), 6, "320x240", false);
        MainActivity activity = AppDriver.open(video);
        AppDriver.click(activity, toolButton);
        AppDriver.idleFor(1000);
        return activity;
    }

    /**
     * This returns the resource the play button's drawable was created from, which tells the play
     * and pause icons apart.
     */
    private static int icon(MainActivity activity) {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.iv_play)).getDrawable();
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Plays the range 1.5 s to 4.5 s of a 6 s video: it stops at the right handle and rewinds. */
    private void previewStaysInTheRange(int toolButton) {
        MainActivity activity = openTool(toolButton);
        VideoTimelineView timeline = activity.findViewById(R.id.video_timeline);
        BetterVideoPlayer player = activity.findViewById(R.id.bvp);
        // Of 6000 ms, the left handle moves to 0.25 (1500 ms) and the right one to 0.75 (4500 ms),
        // and the player sits at the left handle.
        AppDriver.drag(timeline, 0f, 0.25f);
        AppDriver.drag(timeline, 1f, 0.75f);
        assertEquals(1500, player.getCurrentPosition());

        AppDriver.click(activity, R.id.iv_play);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause_video, icon(activity));
        // After 2.5 s of playback, the button has faded.
        AppDriver.idleFor(2500);
        assertEquals("the play button fades 2 s after playback starts", 0f, activity.findViewById(R.id.iv_play).getAlpha(), 0.01);
        // A tap on the video area brings the button back within 400 ms.
        AppDriver.click(activity, R.id.view_control);
        AppDriver.idleFor(400);
        assertEquals("a tap on the video shows it again", 1f, activity.findViewById(R.id.iv_play).getAlpha(), 0.01);

        // About 3.9 s have now passed since play began at 1500 ms, more than the 3 s range, so
        // playback has stopped at 4500 and rewound to 1500.
        AppDriver.idleFor(1000);
        assertFalse(player.isPlaying());
        assertEquals(1500, player.getCurrentPosition());
        assertEquals(R.drawable.ic_play_video, icon(activity));
    }

    @Test
    public void editorPreviewStaysInTheRange() {
        previewStaysInTheRange(R.id.btn_video_editor);
    }

    @Test
    public void videoToMp3PreviewStaysInTheRange() {
        previewStaysInTheRange(R.id.btn_video_to_mp3);
    }

    @Test
    public void shortRangesWarnAndRefuseToPlay() {
        for (int tool : new int[]{R.id.btn_video_editor, R.id.btn_video_to_mp3}) {
            MainActivity activity = openTool(tool);
            VideoTimelineView timeline = activity.findViewById(R.id.video_timeline);
            // The right handle goes to 0.5 first. The left one then starts at 0, nearer to itself,
            // and clamps at 0.5, leaving a range of zero length.
            AppDriver.drag(timeline, 1f, 0.5f);
            AppDriver.drag(timeline, 0f, 0.9f);
            assertEquals("the left handle stops at the right one", 0.5f, timeline.getLeftProgress(), 0.001);
            assertEquals(activity.getString(R.string.time_video_failed), ShadowToast.getTextOfLatestToast());
            AppDriver.click(activity, R.id.iv_play);
            assertEquals(activity.getString(R.string.time_fail), ShadowToast.getTextOfLatestToast());
            assertFalse(((BetterVideoPlayer) activity.findViewById(R.id.bvp)).isPlaying());
        }
    }

    @Test
    public void musicTabSeekBarFollowsPlaybackAndSeeks() {
        MainActivity activity = openTool(R.id.btn_video_editor);
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
        AppDriver.idleFor(1000);
        AppDriver.click(activity, R.id.iv_play);
        // After 2050 ms of play, the start label reads 00:02 and the end label shows the 6 s
        // length.
        AppDriver.idleFor(2050);
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.tv_start_time)).getText().toString());
        assertEquals("00:06", ((TextView) activity.findViewById(R.id.tv_end_time)).getText().toString());

        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        long time = SystemClock.uptimeMillis();
        // x lies three quarters of the way along the bar, between its paddings.
        float x = seekBar.getPaddingLeft() + 0.75f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 5, 0));
        AppDriver.idle();
        int position = ((BetterVideoPlayer) activity.findViewById(R.id.bvp)).getCurrentPosition();
        // The player must land within 150 of the bar's progress.
        assertEquals("the video seeks to the thumb", seekBar.getProgress(), position, 150);
        assertTrue(seekBar.getProgress() > 4000);
    }

    @Test
    public void unreadableVideosAreRefused() throws Exception {
        // The three-byte file is never registered, so the metadata shadow knows nothing about it.
        File broken = folder.newFile("broken.mp4");
        Files.write(broken.toPath(), new byte[]{0, 1, 2});
        MainActivity activity = AppDriver.open(broken);
        assertEquals(activity.getString(R.string.not_support_this_file), ShadowToast.getTextOfLatestToast());

        // A real clip is opened and the test returns to the start screen. Resetting the shadow
        // then leaves that same clip unreadable.
        activity = openTool(R.id.btn_video_to_mp3);
        activity.getSupportFragmentManager().popBackStackImmediate();
        ShadowMediaMetadataRetriever.reset();
        for (int tool : new int[]{R.id.btn_video_editor, R.id.btn_video_to_mp3}) {
            // Clearing toasts makes the assertion see only this tool's toast.
            ShadowToast.reset();
            AppDriver.click(activity, tool);
            assertEquals(activity.getString(R.string.not_support_this_file), ShadowToast.getTextOfLatestToast());
            assertNull("the screen closes", activity.getSupportFragmentManager().findFragmentById(R.id.container));
        }
    }
}

/*
 * Robolectric tests of the video-to-audio tool: each opens a 6-second 320x240 clip, picks format
 * and bitrate from popup menus anchored on the tool's views, saves under a typed name and runs the
 * convert service before probing the output file. The defaults depend on the source container: an
 * MP4 source starts on copying its AAC, while an AVI source starts on MP3. Refusals are checked by
 * toasts, by the dialog staying open and by no service having been started.
 */
package app.videoconvert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;

import app.video.convert.database.VideoDatabase;

import com.bsoft.videoeditorv2.activity.MainActivity;
import com.bsoft.videoeditorv2.video.VideoTimelineView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.videostareditor.video.maker.star.R;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoToMp3FragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The file name's extension picks the container that makeVideo writes, which is what sets the
     * tool's default format.
     */
    private MainActivity openTool(String name) {
        File video = AppDriver.makeVideo(new File(folder.getRoot(), name), 6, "320x240", false);
        MainActivity activity = AppDriver.open(video);
        AppDriver.click(activity, R.id.btn_video_to_mp3);
        return activity;
    }

    /** Taps save and types the name into the name dialog; returns the dialog. */
    private Dialog save(MainActivity activity, String name) {
        // The save menu item has to be chosen first, since nameAndSave works on the dialog that
        // item opens.
        AppDriver.menu(activity, R.id.item_save);
        return AppDriver.nameAndSave("AC_", name);
    }

    @Test
    public void convertsTheChosenRangeToMp3() {
        MainActivity activity = openTool("clip.mp4");
        // Halves the 6 s range to 3 s, which is checked below with a 0.2 s tolerance.
        AppDriver.drag(activity.findViewById(R.id.video_timeline), 1f, 0.5f);
        AppDriver.click(activity, R.id.view_format);
        AppDriver.menu(activity, R.id.item_mp3);
        save(activity, "song");
        AppDriver.runConvertService();

        File mp3 = AppDriver.output("song.mp3");
        assertEquals("mp3", AppDriver.probe(mp3, "stream=codec_name"));
        assertEquals(3.0, AppDriver.duration(mp3), 0.2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.save_video_success), ShadowToast.getTextOfLatestToast());
        // The saved file is also recorded in the app's videos table; the cursor is closed by
        // try-with-resources.
        try (Cursor cursor = VideoDatabase.getInstance(activity).getReadableDatabase()
                .rawQuery("SELECT type FROM videos WHERE path = ?", new String[]{mp3.getAbsolutePath()})) {
            assertTrue(cursor.moveToFirst());
            // Type 1 is the value this save is expected to store for an audio output.
            assertEquals(1, cursor.getInt(0));
        }
    }

    @Test
    public void mp4SourceDefaultsToCopyingItsAac() {
        MainActivity activity = openTool("clip.mp4");
        // For an MP4 source the default is to copy the AAC stream without re-encoding, so the
        // output is an .aac file whose codec is aac.
        assertEquals("AAC (Fast)", AppDriver.screenText(activity.findViewById(R.id.tv_show_format)).trim());
        save(activity, "copy");
        AppDriver.runConvertService();
        assertEquals("aac", AppDriver.probe(AppDriver.output("copy.aac"), "stream=codec_name"));
    }

    @Test
    public void savingUnderAnExistingNameFailsAndKeepsTheEarlierFile() throws Exception {
        MainActivity activity = openTool("clip.mp4");
        save(activity, "twice");
        AppDriver.runConvertService();
        // The first output's bytes are kept so they can be compared after the second, refused
        // save.
        byte[] earlier = Files.readAllBytes(AppDriver.output("twice.aac").toPath());
        save(activity, "twice");
        AppDriver.runConvertService();
        // The same name on the second save fails at file creation, and the earlier bytes must stay
        // unchanged.
        assertEquals(activity.getString(R.string.can_not_create_file), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(earlier, Files.readAllBytes(AppDriver.output("twice.aac").toPath()));
    }

    @Test
    public void bitrateMenuSetsTheMp3Bitrate() {
        MainActivity activity = openTool("clip.mp4");
        AppDriver.click(activity, R.id.view_format);
        AppDriver.menu(activity, R.id.item_mp3);
        AppDriver.click(activity, R.id.view_bitrate);
        AppDriver.menu(activity, R.id.item_192);
        assertEquals("192kbps", AppDriver.screenText(activity.findViewById(R.id.tv_show_bitrate)).trim());
        save(activity, "rate");
        AppDriver.runConvertService();
        // The 192kbps menu item gives 192 × 1000 = 192000 bit/s as reported by the probe.
        assertEquals("192000", AppDriver.probe(AppDriver.output("rate.mp3"), "stream=bit_rate"));
    }

    @Test
    public void aviSourceOffersNoCopyAndConvertsToWav() {
        MainActivity activity = openTool("clip.avi");
        // An AVI source offers no AAC copy, so the default format is MP3.
        assertEquals("MP3", AppDriver.screenText(activity.findViewById(R.id.tv_show_format)).trim());
        AppDriver.click(activity, R.id.view_format);
        AppDriver.menu(activity, R.id.item_wav);
        save(activity, "wave");
        AppDriver.runConvertService();
        // WAV output is expected to hold 16-bit little-endian PCM.
        assertEquals("pcm_s16le", AppDriver.probe(AppDriver.output("wave.wav"), "stream=codec_name"));
    }

    @Test
    public void aviSourceConvertsToM4aHoldingAac() {
        MainActivity activity = openTool("clip.avi");
        AppDriver.click(activity, R.id.view_format);
        AppDriver.menu(activity, R.id.item_m4a);
        save(activity, "tune");
        AppDriver.runConvertService();
        // The m4a container is expected to hold AAC audio.
        assertEquals("aac", AppDriver.probe(AppDriver.output("tune.m4a"), "stream=codec_name"));
    }

    @Test
    public void refusesShortRangesAndBadNames() {
        MainActivity activity = openTool("clip.mp4");
        VideoTimelineView timeline = activity.findViewById(R.id.video_timeline);
        // Leaves 6 s × 0.05 = 0.3 s, so saving is refused with time_fail and no name dialog opens.
        AppDriver.drag(timeline, 1f, 0.05f);
        AppDriver.menu(activity, R.id.item_save);
        assertEquals(activity.getString(R.string.time_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppDriver.latestDialog());

        // Restores the end to 1 so the range is long enough and the name dialog opens.
        AppDriver.drag(timeline, 0.05f, 1f);
        // A name of only spaces counts as empty, and the dialog stays open.
        Dialog dialog = save(activity, "  ");
        assertEquals(activity.getString(R.string.name_file_can_not_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        AppDriver.nameInput(dialog).setText("a/b");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.name_file_can_not_contain_character), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // No convert service was started by any of the refused attempts.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}

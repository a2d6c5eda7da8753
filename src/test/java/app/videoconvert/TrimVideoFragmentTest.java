/*
 * Robolectric tests of the editor screen's trim and GIF actions, each run against a fresh clip
 * built in a temporary folder. Every test opens the clip in MainActivity, enters the editor,
 * narrows the timeline range by dragging and then taps tv_trim. Outputs only exist after
 * AppDriver.runConvertService, so every file check comes after it. Refused ranges and names are
 * checked by the toast, by which dialog is showing and by no service having been started.
 */
package app.videoconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bsoft.videoeditorv2.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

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
public class TrimVideoFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a clip of the given length and size, opens it and enters the editor; every test
     * starts from here, so each works on its own file.
     */
    private MainActivity openEditor(int seconds, String size) {
        File video = AppDriver.makeVideo(new File(folder.getRoot(), "clip.mp4"), seconds, size, false);
        MainActivity activity = AppDriver.open(video);
        AppDriver.click(activity, R.id.btn_video_editor);
        return activity;
    }

    /** Taps the trim button and types the name into the save dialog that opens; returns it. */
    private Dialog trim(MainActivity activity, String name) {
        // The click has to come first, since latestDialog is read right after it and must be the
        // save dialog that tap opened.
        AppDriver.click(activity, R.id.tv_trim);
        Dialog dialog = AppDriver.latestDialog();
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText(name);
        return dialog;
    }

    @Test
    public void trimsFastAndSlow() {
        MainActivity activity = openEditor(6, "640x480");
        // Dragging from the right end to the middle leaves half the clip, so 6 s × 0.5 gives the
        // 3.0 s the outputs are checked against.
        AppDriver.drag(activity.findViewById(R.id.video_timeline), 1f, 0.5f);
        Dialog dialog = trim(activity, "fast");
        dialog.findViewById(R.id.tv_ok).performClick();
        AppDriver.runConvertService();
        // The 0.3 s tolerance allows for cutting at frame or packet edges; the fast path keeps the
        // source size, hence 640,480.
        assertEquals(3.0, AppDriver.duration(AppDriver.output("fast.mp4")), 0.3);
        assertEquals("640,480", AppDriver.probe(AppDriver.output("fast.mp4"), "stream=width,height").split("\n")[0]);
        assertEquals(activity.getString(R.string.save_video_success), ShadowToast.getTextOfLatestToast());

        // A second trim on the same range, now taking the slow path, which offers sizes to scale
        // to.
        dialog = trim(activity, "slow");
        dialog.findViewById(R.id.view_slow_convert).performClick();
        Spinner sizes = dialog.findViewById(R.id.spinner);
        // Position 0 lists the source size; position 2 is expected to be half of it, 320x240.
        assertEquals("640x480", sizes.getItemAtPosition(0));
        sizes.setSelection(2);
        // The spinner's selection listener only runs once the looper idles, so the preview text
        // would still be stale without this.
        AppDriver.idle();
        assertEquals("320x240", ((TextView) dialog.findViewById(R.id.tv_preview_resolution)).getText().toString());
        dialog.findViewById(R.id.tv_ok).performClick();
        AppDriver.runConvertService();
        assertEquals(3.0, AppDriver.duration(AppDriver.output("slow.mp4")), 0.3);
        assertEquals("320,240", AppDriver.probe(AppDriver.output("slow.mp4"), "stream=width,height").split("\n")[0]);
    }

    @Test
    public void convertsTheRangeToGif() {
        // On tab 1 the same tv_trim button becomes the GIF action, which the next assertion checks
        // through its label.
        MainActivity activity = openEditor(6, "320x240");
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        AppDriver.idle();
        assertEquals(activity.getString(R.string.convert_to_gif), ((TextView) activity.findViewById(R.id.tv_trim)).getText().toString());
        AppDriver.drag(activity.findViewById(R.id.video_timeline), 1f, 0.5f);
        AppDriver.click(activity, R.id.tv_trim);
        AppDriver.nameAndSave("GIF_", "moving");
        AppDriver.runConvertService();
        File gif = AppDriver.output("moving.gif");
        // The GIF is expected 480 wide although the source is 320 wide, so the width comes from
        // the GIF settings rather than from the source.
        assertEquals("gif,480", AppDriver.probe(gif, "stream=codec_name,width"));
        assertEquals(3.0, AppDriver.duration(gif), 0.3);
    }

    @Test
    public void gifNeedsOneToTwentySeconds() {
        // 25 s is beyond the 20 s limit, so the first tap is refused before any drag.
        MainActivity activity = openEditor(25, "160x120");
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        AppDriver.idle();
        AppDriver.click(activity, R.id.tv_trim);
        assertEquals(activity.getString(R.string.not_convert_to_gif), ShadowToast.getTextOfLatestToast());
        // Moving the end to 0.01 leaves 25 × 0.01 = 0.25 s, below the one-second minimum, so the
        // second tap is refused as well.
        AppDriver.drag(activity.findViewById(R.id.video_timeline), 1f, 0.01f);
        // Clearing the toasts makes sure the next assertion sees a new toast rather than the first
        // one.
        ShadowToast.reset();
        AppDriver.click(activity, R.id.tv_trim);
        assertEquals(activity.getString(R.string.not_convert_to_gif), ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.latestDialog());
    }

    @Test
    public void trimRefusesShortRangesBadNamesAndExistingFiles() throws Exception {
        MainActivity activity = openEditor(6, "320x240");
        // 6 s × 0.05 = 0.3 s, too short to trim, so only a toast appears and no dialog.
        AppDriver.drag(activity.findViewById(R.id.video_timeline), 1f, 0.05f);
        AppDriver.click(activity, R.id.tv_trim);
        assertEquals(activity.getString(R.string.time_fail), ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.latestDialog());

        // Moves the end left at 0.05 back to 1, so the range is long enough again and the dialog
        // opens.
        AppDriver.drag(activity.findViewById(R.id.video_timeline), 0.05f, 1f);
        Dialog dialog = trim(activity, "");
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals(activity.getString(R.string.name_file_can_not_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText("a:b");
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals(activity.getString(R.string.name_file_can_not_contain_character), ShadowToast.getTextOfLatestToast());
        // Bad names leave the dialog open so the user can correct them.
        assertTrue(dialog.isShowing());

        File existing = AppDriver.output("taken.mp4");
        existing.getParentFile().mkdirs();
        Files.write(existing.toPath(), new byte[]{1, 2, 3});
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText("taken");
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals(activity.getString(R.string.name_file_exist), ShadowToast.getTextOfLatestToast());
        // The existing three-byte file is still three bytes long, so the refused save did not
        // overwrite it.
        assertEquals(3, existing.length());
        // No convert service was started by any of the refused attempts.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}

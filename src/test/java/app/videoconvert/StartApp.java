/*
 * Runs one scripted session from system properties. start copies the -Dmusic files, registers and
 * opens -Dvideo, optionally clicks a tool, then passes each whitespace-separated "action:value"
 * step to run and calls print after it. run works on the dialog that is showing when the step
 * begins, otherwise on the activity, and idles the main looper after every step. print writes the
 * top screen's toolbar, text, range, player state, dialog and latest toast, then clears toasts so
 * each one is printed once.
 */
package app.videoconvert;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bsoft.videoeditorv2.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.videostareditor.video.maker.star.R;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: opens MainActivity under Robolectric on the video named by -Dvideo, taps the tool
 * named by -Dtool (editor or mp3), runs the steps in -Dsteps and prints the screen after each.
 * -Dmusic puts audio files into the device's Music folder first. See README.md for the steps.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * start sets this once, and run and print both read it.
     */
    private MainActivity activity;

    @Test
    public void start() throws Exception {
        // The property is a comma-separated list, and an unset one gives a single empty entry,
        // which is skipped.
        for (String music : System.getProperty("music", "").split(",")) {
            if (!music.isEmpty()) {
                File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), new File(music).getName());
                target.getParentFile().mkdirs();
                // Without a replace option, Files.copy throws if two entries share a file name.
                Files.copy(new File(music).toPath(), target.toPath());
            }
        }
        // The property is required, since new File(null) throws a NullPointerException.
        File video = new File(System.getProperty("video")).getAbsoluteFile();
        try {
            // When registering fails, the shadows hold no metadata for the file and the app reads
            // it as unreadable.
            AppDriver.register(video);
        } catch (IllegalStateException unreadable) {
            // ffprobe can't read it, so a device would read nothing from it either.
        }
        activity = AppDriver.open(video);
        print("start");
        String tool = System.getProperty("tool", "");
        if (!tool.isEmpty()) {
            AppDriver.click(activity, tool.equals("mp3") ? R.id.btn_video_to_mp3 : R.id.btn_video_editor);
            AppDriver.idleFor(500);
            print("tool " + tool);
        }
        // Trimming keeps leading spaces from producing an empty first step, and empty steps are
        // skipped.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (!step.isEmpty()) {
                // With a limit of 2, the value keeps its colons, so "range:0.25:0.75" gives action
                // "range" and value "0.25:0.75".
                run(step.split(":", 2)[0], step.contains(":") ? step.split(":", 2)[1] : "");
                print(step);
            }
        }
    }

    private void run(String action, String value) {
        // The dialog is taken before the step, so click, name, size and ok act on the dialog
        // showing at that moment.
        Dialog dialog = AppDriver.latestDialog();
        boolean inDialog = dialog != null && dialog.isShowing();
        switch (action) {
            case "range":
                com.bsoft.videoeditorv2.video.VideoTimelineView timeline = activity.findViewById(R.id.video_timeline);
                // Each drag starts at the handle's own fraction so the view picks that handle. The
                // left handle moves first, then the right one.
                AppDriver.drag(timeline, timeline.getLeftProgress(), Float.parseFloat(value.split(":")[0]));
                AppDriver.drag(timeline, timeline.getRightProgress(), Float.parseFloat(value.split(":")[1]));
                break;
            case "tab":
                ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(Integer.parseInt(value)).select();
                break;
            case "click":
                // The id name, such as "iv_play", is resolved at run time, and getIdentifier gives
                // 0 for an unknown name.
                int id = activity.getResources().getIdentifier(value, "id", activity.getPackageName());
                (inDialog && dialog.findViewById(id) != null ? dialog.findViewById(id) : activity.findViewById(id)).performClick();
                break;
            case "menu":
                AppDriver.menu(activity, activity.getResources().getIdentifier(value, "id", activity.getPackageName()));
                break;
            case "name":
                AppDriver.nameInput(dialog).setText(value);
                break;
            case "size":
                ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(Integer.parseInt(value));
                break;
            case "ok":
                // An AlertDialog with a positive button is confirmed through that button, and any
                // other dialog through its tv_ok view.
                if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                } else {
                    dialog.findViewById(R.id.tv_ok).performClick();
                }
                break;
            case "pick":
                Intent chosen = AppDriver.pickTrack(activity, Integer.parseInt(value));
                try {
                    // Registering the written track gives the shadows its duration for the later
                    // steps.
                    AppDriver.register(new File(chosen.getStringExtra("path_music")));
                } catch (IllegalStateException unreadable) {
                    // ffmpeg wrote no track, so a device would read nothing either.
                }
                break;
            case "wait":
                AppDriver.idleFor(Long.parseLong(value));
                break;
            case "run":
                AppDriver.runConvertService();
                // Once the service stops, this lists every file in the save folder with its
                // codecs, sizes and duration as ffprobe reads them.
                for (File file : new File(Environment.getExternalStorageDirectory(), "BsVideoEditor").listFiles()) {
                    System.out.println("  wrote " + file + ": " + AppDriver.probe(file, "stream=codec_name,width,height:format=duration").replace('\n', ' '));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step " + action);
        }
        // Idling settles the posted work before print reads the screen.
        AppDriver.idle();
    }

    private void print(String step) {
        System.out.println("== " + step);
        Toolbar toolbar = AppDriver.visibleToolbar(activity);
        // The top screen may have no toolbar.
        if (toolbar != null) {
            System.out.println("  title: " + toolbar.getTitle());
            for (int i = 0; i < toolbar.getMenu().size(); i++) {
                System.out.println("  menu: " + toolbar.getMenu().getItem(i).getTitle());
            }
        }
        android.view.ViewGroup container = activity.findViewById(R.id.container);
        // Only the top child of the container is read, its lines joined with " | ".
        System.out.println("  screen: " + AppDriver.screenText(container.getChildAt(container.getChildCount() - 1)).trim().replace("\n", " | "));
        com.bsoft.videoeditorv2.video.VideoTimelineView timeline = activity.findViewById(R.id.video_timeline);
        com.halilibo.bettervideoplayer.BetterVideoPlayer player = activity.findViewById(R.id.bvp);
        if (timeline != null && timeline.isShown()) {
            // Fractions times the length give milliseconds, for example 0.25 × 6000 = 1500.
            System.out.println("  range: " + Math.round(timeline.getLeftProgress() * timeline.getVideoLength()) + " to "
                    + Math.round(timeline.getRightProgress() * timeline.getVideoLength()) + " of " + timeline.getVideoLength() + " ms");
        }
        if (player != null) {
            System.out.println("  player: " + (player.isPlaying() ? "playing" : "paused") + " at " + player.getCurrentPosition() + " ms");
        }
        Dialog dialog = AppDriver.latestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + AppDriver.screenText(dialog.getWindow().getDecorView()).trim().replace("\n", " | "));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            // The reset keeps a toast from being printed again after later steps.
            ShadowToast.reset();
        }
    }
}

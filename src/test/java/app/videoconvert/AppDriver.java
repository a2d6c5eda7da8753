package app.videoconvert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;


import com.bsoft.videoeditorv2.activity.MainActivity;
import com.bsoft.videoeditorv2.service.ConvertService;
import com.bsoft.videoeditorv2.video.VideoTimelineView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app under Robolectric as a user and the host would: makes media with ffmpeg, tells
 * Robolectric's media shadows what ffprobe reads from each file, taps, drags and waits.
 */
public class AppDriver {

    /** Runs a command and returns its output; fails on a non-zero exit. */
    public static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IllegalStateException(String.join(" ", command) + "\n" + output);
            }
            return output.trim();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A test video: a test pattern of the given size and seconds, with a tone unless silent. */
    public static File makeVideo(File file, int seconds, String size, boolean silent) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi",
                "-i", "testsrc=duration=" + seconds + ":size=" + size + ":rate=25"));
        if (!silent) {
            command.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        }
        if (file.getName().endsWith(".avi")) {
            command.addAll(Arrays.asList("-c:v", "mpeg4", "-c:a", "libmp3lame"));
        } else {
            command.addAll(Arrays.asList("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-g", "25"));
        }
        command.add(file.getAbsolutePath());
        file.getParentFile().mkdirs();
        run(command.toArray(new String[0]));
        register(file);
        return file;
    }

    /** A tone of the given seconds in the device's Music folder. */
    public static File makeMusic(File file, int seconds) {
        file.getParentFile().mkdirs();
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=660:duration=" + seconds, file.getAbsolutePath());
        return file;
    }

    /** ffprobe's value of one entry, e.g. probe(f, "format=duration") or probe(f, "stream=codec_name"). */
    public static String probe(File file, String entry) {
        return run("ffprobe", "-v", "error", "-show_entries", entry, "-of", "csv=p=0", file.getAbsolutePath());
    }

    /** The media's length in seconds, as ffprobe reads it. */
    public static double duration(File file) {
        return Double.parseDouble(probe(file, "format=duration"));
    }

    /** A file in the folder the app saves to. */
    public static File output(String name) {
        return new File(Environment.getExternalStorageDirectory(), "BsVideoEditor/" + name);
    }

    /** Tells the media shadows the file's duration, size and audio, as a device would read them. */
    public static void register(File file) {
        String path = file.getAbsolutePath();
        long duration = Math.round(duration(file) * 1000);
        String streams = probe(file, "stream=codec_type,width,height");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, streams.contains("audio") ? "yes" : null);
        for (String line : streams.split("\n")) {
            String[] fields = line.split(",");
            if (fields[0].equals("video")) {
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, fields[1]);
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, fields[2]);
            }
        }
    }

    /** What a player reads from a file source: its length as ffprobe reads it. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            File file = new File(Uri.parse((String) field.get(source)).getPath());
            return new ShadowMediaPlayer.MediaInfo((int) Math.round(duration(file) * 1000), 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MainActivity started on the video, as "open with" would. */
    public static MainActivity open(File video) {
        ShadowMediaPlayer.setMediaInfoProvider(AppDriver::mediaInfo);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(video));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, as the players and animations see it. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, for up to two minutes. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The toolbar's item, or an item of the popup menu that shows. */
    public static void menu(Activity activity, int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            ListView list = (ListView) findView(popup.getContentView(), ListView.class);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                    list.performItemClick(null, i, id);
                    idle();
                    return;
                }
            }
        }
        Toolbar toolbar = visibleToolbar(activity);
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The toolbar of the screen on top. */
    public static Toolbar visibleToolbar(Activity activity) {
        ViewGroup container = activity.findViewById(org.videostareditor.video.maker.star.R.id.container);
        View top = container.getChildAt(container.getChildCount() - 1);
        return top.findViewById(org.videostareditor.video.maker.star.R.id.toolbar);
    }

    /** Drags a timeline handle from one fraction of the length to another. */
    public static void drag(VideoTimelineView timeline, float from, float to) {
        float handle = 16 * timeline.getResources().getDisplayMetrics().density;
        float track = timeline.getWidth() - 2 * handle;
        long time = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, handle + from * track, 10, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, handle + to * track, 10, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, handle + to * track, 10, 0));
        idle();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the service the screen asked for, as the system would, and waits for ffmpeg. */
    public static void runConvertService() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(application).getNextStartedService();
        if (intent == null) {
            throw new AssertionError("no service was started");
        }
        ConvertService service = Robolectric.buildService(ConvertService.class, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** The texts of the visible views under view, one a line. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The first visible view of that type under view. */
    public static View findView(View view, Class<?> type) {
        if (type.isInstance(view) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The name dialog's text field. */
    public static EditText nameInput(Dialog dialog) {
        return (EditText) findView(dialog.getWindow().getDecorView(), EditText.class);
    }

    /**
     * Taps track position in the music list and waits for the editor to write it; returns the
     * broadcast that the tap sent.
     */
    public static Intent pickTrack(Activity activity, int position) {
        ((ListView) activity.findViewById(org.videostareditor.video.maker.star.R.id.list_music)).performItemClick(null, position, 0);
        idle();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Dialog progress = latestDialog();
        waitFor(() -> !progress.isShowing());
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** Types the name into the name dialog that shows, after checking its suggestion, and saves. */
    public static AlertDialog nameAndSave(String suggestion, String name) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText input = nameInput(dialog);
        if (!input.getText().toString().startsWith(suggestion)) {
            throw new AssertionError("suggested " + input.getText());
        }
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }
}

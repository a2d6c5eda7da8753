package app.video.convert.util;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaUtils {

    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)");
    private static final String INVALID_CHARS = "\\/:*?\"<>|";

    /** The extension with its dot: "/a/b.mp4" gives ".mp4"; "" when there is none. */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot);
    }

    /** The media's length in milliseconds, 0 when it can't be read. */
    public static long getMediaDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The seconds written so far, read from the "time=HH:MM:SS.xx" of one line of ffmpeg's
     * output, at most total; 0 for a line without it.
     */
    public static float parseProgress(String line, long total) {
        Matcher matcher = TIME.matcher(line == null ? "" : line);
        if (!matcher.find()) {
            return 0;
        }
        float seconds = Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
                + Float.parseFloat(matcher.group(3));
        return Math.min(seconds, total);
    }

    /** Logs the summary ffmpeg ends its output with and returns it. */
    public static String processOutput(String output) {
        String[] lines = output == null ? new String[0] : output.trim().split("\n");
        String summary = lines.length == 0 ? "" : lines[lines.length - 1];
        DebugLog.log("ffmpeg: " + summary);
        return summary;
    }

    /** "mm:ss", or "h:mm:ss" from an hour on. */
    public static String formatTime(long timeMs) {
        long seconds = timeMs / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The name holds a character that a file name can't: \ / : * ? " < > | */
    public static boolean containsInvalidChars(String name) {
        for (char c : name.toCharArray()) {
            if (INVALID_CHARS.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }
}

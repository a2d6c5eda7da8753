package app.video.convert.util;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Hands a newly written file to the system's media scanner so that galleries and players see it.
 */
public class MediaScanner {

    /** Videos and audio: the scanner reads the type from the file's extension. */
    public static void scanVideo(Context context, String path, String title) {
        scan(context, path, null, title);
    }

    public static void scanGif(Context context, String path, String title) {
        scan(context, path, "image/gif", title);
    }

    private static void scan(Context context, String path, String mimeType, String title) {
        DebugLog.log("scan " + title + ": " + path);
        MediaScannerConnection.scanFile(context, new String[]{path},
                mimeType == null ? null : new String[]{mimeType}, null);
    }
}

/*
 * Writes debug messages under one tag; a null message is logged as "null".
 */
package app.video.convert.util;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "VideoConvert";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}

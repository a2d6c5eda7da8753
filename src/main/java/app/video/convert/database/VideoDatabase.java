/*
 * Keeps one SQLite helper for the whole app over a single "videos" table and inserts a row for
 * each file written. getInstance creates the helper on first use from the application context.
 * insertVideo opens the writable database on demand, so callers need no setup.
 */
package app.video.convert.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The files the app has written: videos (type 0), audio (type 1) and GIFs (type 2). */
public class VideoDatabase extends SQLiteOpenHelper {

    private static final String NAME = "videos.db";
    private static final int VERSION = 1;
    private static VideoDatabase instance;

    private VideoDatabase(Context context) {
        super(context.getApplicationContext(), NAME, null, VERSION);
    }

    /**
     * Synchronized so that two threads calling at once cannot build two helpers over the same
     * file.
     */
    public static synchronized VideoDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new VideoDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, path TEXT,"
                + " duration INTEGER, size TEXT, type INTEGER, resolution TEXT, scope TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the insert; a null duration is stored as
     * NULL.
     */
    public long insertVideo(String title, String path, Long duration, String size, int type, String resolution, String scope) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("path", path);
        values.put("duration", duration);
        values.put("size", size);
        values.put("type", type);
        values.put("resolution", resolution);
        values.put("scope", scope);
        return getWritableDatabase().insert("videos", null, values);
    }
}

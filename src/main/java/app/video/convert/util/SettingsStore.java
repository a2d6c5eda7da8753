package app.video.convert.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, kept in SharedPreferences. MainActivity calls init before any screen opens. */
public class SettingsStore {

    private static SettingsStore instance;
    private final SharedPreferences preferences;

    private SettingsStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }
    }

    public static SettingsStore getInstance() {
        return instance;
    }

    /** The stored value of key, or defaultValue when there is none of that type. */
    public <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = preferences.getAll().get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }
}

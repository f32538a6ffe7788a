/*
 * Process-wide singleton that stores strings in one private SharedPreferences file. put writes
 * with apply, so a change is visible at once and reaches disk in the background.
 */
package cn.rongcloud.rtc.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small persistent key/value store over SharedPreferences. init(Context) runs before any get or
 * put.
 */
public class RongRTCSessionManager {
    private static final String PREFERENCE_NAME = "RongRTCSession";
    private static final RongRTCSessionManager instance = new RongRTCSessionManager();
    private SharedPreferences preferences;

    private RongRTCSessionManager() {
    }

    public static RongRTCSessionManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Any get or put before this throws NullPointerException because preferences is still
        // null. Calling it again rebinds to the same named file.
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored value, or "" when the key is missing
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}

/*
 * Stores credential strings in one private SharedPreferences file for MOCredentialStorage.
 */
package nl.mividex.lib.ui;

import android.content.Context;
import android.content.SharedPreferences;

import myorder.MOCredentialStorage;

public class MyOrderStorage implements MOCredentialStorage {

    /**
     * Static, so every instance shares the file opened from the first context given.
     */
    private static SharedPreferences userPreff;
    private final static String PREFERENCE_KEY = "preferenceKey";

    public MyOrderStorage(Context context) {
        if (userPreff == null) {
            userPreff = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        }
    }

    @Override
    public String get(String key) {
        // Returns null for a missing key.
        return userPreff.getString(key, null);
    }

    @Override
    public void put(String key, String value) {
        SharedPreferences.Editor editor = userPreff.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the calling thread waits until the write finishes.
        editor.commit();
    }

    public boolean remove(String key) {
        userPreff.edit().remove(key).commit();
        // Returns true whatever commit reports.
        return true;
    }

    public boolean removeAll() {
        userPreff.edit().clear().commit();
        return true;
    }
}

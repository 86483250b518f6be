package vn.velrimex.quantv;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings over the "settings" preferences that PlayerActivity reads: the playlist link
 * (playlistUrl) and Home display (home_enabled). BACK returns to the player.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("settings");
        addPreferencesFromResource(R.xml.settings);
    }
}

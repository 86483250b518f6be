/*
 * Checks that the menu key on a running player opens SettingsActivity showing the player's current
 * playlist link, and that a player started after that link is edited loads the new playlist. The
 * two activities share the playlistUrl preference: the first test half reads it through the
 * settings screen, and the second half relies on the new player reading it on setup.
 */
package vn.velrimex.quantv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.velrimex.quantv.PlayerActivityTest.LIVE;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void menuOpensSettingsOverThePlayersValues() throws Exception {
        // Registers a one-channel playlist under other.m3u whose only stream is LIVE + khac.m3u8,
        // so a row count of 1 and that playing link can only come from this body.
        Remote.bodies.put("other.m3u", "#EXTM3U\n#EXTINF:-1,Khác\n" + LIVE + "khac.m3u8\n");
        PlayerActivity a = PlayerActivityTest.started();
        Remote.press(a, KeyEvent.KEYCODE_MENU);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        EditTextPreference link = (EditTextPreference) s.findPreference("playlistUrl");
        // The settings screen must show the link the player was started with, not a blank or
        // default value.
        assertEquals(Remote.url("playlist.m3u"), link.getText());
        link.setText(Remote.url("other.m3u"));

        // A fresh player is built only after setText, so it has to pick up the edited link when it
        // starts; waiting for exactly one row shows the other playlist replaced the first one.
        PlayerActivity b = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertTrue(Remote.waitFor(() -> PlayerActivityTest.list(b).getAdapter().getItemCount() == 1));
        assertEquals(LIVE + "khac.m3u8", PlayerActivityTest.playing(b));
    }
}

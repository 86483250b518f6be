/*
 * Checks what HomeChannelManager writes to the TV provider as PlayerActivity drives it. With Home
 * display on, it expects one channel, one preview program per playlist entry and a Watch Next row;
 * with it off, nothing. It also checks that the quick settings dialog toggles the switch. Writes
 * are read back from Robolectric's recorded insert statements, which pile up over a test, so later
 * counts include earlier writes.
 */
package vn.velrimex.quantv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.velrimex.quantv.PlayerActivityTest.LIVE;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HomeChannelManagerTest {

    /** What the app wrote to the TV provider under uri (Robolectric's resolver stands in for it). */
    static List<ContentValues> written(Uri uri) {
        // Inserts to every URI are recorded; only those whose URI equals the one asked for are
        // kept, in insert order.
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements()
                .stream().filter(s -> s.getUri().equals(uri))
                .map(ShadowContentResolver.InsertStatement::getContentValues).collect(Collectors.toList());
    }

    static void setHome(boolean on) {
        // Same preferences file and key that HomeChannelManager.enabled reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("home_enabled", on).commit();
    }

    @Test
    public void homeOnWritesChannelProgramPerEntryAndWatchNext() throws Exception {
        setHome(true);
        PlayerActivity a = PlayerActivityTest.started();
        List<ContentValues> channel = written(TvContract.Channels.CONTENT_URI);
        // A single channel insert, named from the app_name string.
        assertEquals(1, channel.size());
        assertEquals("QuanTV", channel.get(0).getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));

        List<ContentValues> programs = written(TvContract.PreviewPrograms.CONTENT_URI);
        // 13 programs, one per entry of the stubs playlist; the last entry has no name, so its
        // title falls back to its link.
        assertEquals(13, programs.size());
        assertEquals("VTV1 HD", programs.get(0).getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        assertEquals(LIVE + "thvl2.m3u8", programs.get(12).getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        // Entry 2's link carries the stream link encoded in url, which getQueryParameter decodes
        // back, plus src=home.
        Uri link = Uri.parse(programs.get(2).getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI));
        assertEquals("quantv", link.getScheme());
        assertEquals(LIVE + "vtv3.m3u8", link.getQueryParameter("url"));
        assertEquals("home", link.getQueryParameter("src"));

        // UP steps from entry 0 to entry 1, VTV2. Earlier Watch Next inserts stay recorded, so the
        // last one is read.
        Remote.press(a, KeyEvent.KEYCODE_DPAD_UP);
        List<ContentValues> watchNext = written(TvContract.WatchNextPrograms.CONTENT_URI);
        assertEquals("VTV2", watchNext.get(watchNext.size() - 1).getAsString(TvContract.WatchNextPrograms.COLUMN_TITLE));

        // A reload reuses the kept channel and replaces its programs.
        a.getSharedPreferences("settings", 0).edit().putString("playlistUrl", Remote.url("playlist.m3u")).commit();
        // A 600 ms OK hold opens quick settings, and row 1 reloads the playlist.
        Remote.hold(a, KeyEvent.KEYCODE_DPAD_CENTER, 600);
        Remote.pick(ShadowAlertDialog.getLatestAlertDialog(), 1);
        // 26 is 13 from the first sync plus 13 from the reload; the delete before them is not an
        // insert. The kept channel id means no second channel insert.
        assertTrue(Remote.waitFor(() -> written(TvContract.PreviewPrograms.CONTENT_URI).size() == 26));
        assertEquals(1, written(TvContract.Channels.CONTENT_URI).size());
    }

    @Test
    public void homeOffWritesNothing() throws Exception {
        PlayerActivity a = PlayerActivityTest.started();
        Remote.press(a, KeyEvent.KEYCODE_DPAD_UP);
        // Home display defaults to off, so neither the start nor the zap inserts anything, and
        // ensureHomeChannel answers -1.
        assertTrue(shadowOf(a.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(-1, HomeChannelManager.ensureHomeChannel(a));
    }

    @Test
    public void quickSettingsTurnsHomeOnAndOff() throws Exception {
        PlayerActivity a = PlayerActivityTest.started();
        Remote.hold(a, KeyEvent.KEYCODE_DPAD_CENTER, 600);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Row 2's label shows the current state, so here it offers to turn Home on.
        assertEquals("Cài đặt nhanh", shadowOf(d).getTitle().toString());
        assertArrayEquals(new CharSequence[] {"Đổi link playlist", "Load lại playlist",
                "Bật hiển thị kênh ngoài Home"}, shadowOf(d).getItems());
        // Turning Home on syncs the 13 programs at once and opens the system screen that asks to
        // show the channel.
        Remote.pick(d, 2);
        assertTrue(a.getSharedPreferences("settings", 0).getBoolean("home_enabled", false));
        assertEquals(13, written(TvContract.PreviewPrograms.CONTENT_URI).size());
        assertEquals(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE, shadowOf(a).getNextStartedActivity().getAction());

        Remote.hold(a, KeyEvent.KEYCODE_DPAD_CENTER, 600);
        d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tắt hiển thị kênh ngoài Home", shadowOf(d).getItems()[2]);
        Remote.pick(d, 2);
        assertFalse(a.getSharedPreferences("settings", 0).getBoolean("home_enabled", true));
        // Turning it off writes nothing more: still 13 programs and one channel.
        assertEquals(13, written(TvContract.PreviewPrograms.CONTENT_URI).size());
        assertEquals(1, written(TvContract.Channels.CONTENT_URI).size());
    }
}

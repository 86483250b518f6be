/*
 * Drives PlayerActivity under Robolectric with remote keys sent through Remote, against the stubs
 * playlist served over local HTTP. It checks playback, the channel list overlay, zapping, number
 * entry, the info bar, deep links, the change-link dialog and the lifecycle. Helpers save the
 * playlist link in the "settings" preferences before launch. They wait on the UI thread for the 13
 * rows that a worker thread loads, and they read the current stream from the player view's media
 * item.
 */
package vn.velrimex.quantv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Prefix of the stream links in the stubs playlist; the tests compare the playing link against
     * it.
     */
    static final String LIVE = "http://127.0.0.1:8000/live/";

    /** Saves the playlist link as the settings screen would, then launches the player. */
    static ActivityController<PlayerActivity> launch(String playlistUrl, Intent intent) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("playlistUrl", playlistUrl).commit();
        // setup drives the activity through create, start and resume to visible.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    static PlayerActivity started() throws Exception {
        PlayerActivity a = launch(Remote.url("playlist.m3u"), null).get();
        // Idles the UI thread until the worker's load has filled the adapter with all 13 entries.
        assertTrue(Remote.waitFor(() -> list(a).getAdapter().getItemCount() == 13));
        return a;
    }

    static String playing(PlayerActivity a) {
        Player p = ((PlayerView) a.findViewById(R.id.playerView)).getPlayer();
        MediaItem item = p == null ? null : p.getCurrentMediaItem();
        // null when there is no player or no current item, so a test can assert that nothing
        // plays.
        return item == null ? null : item.localConfiguration.uri.toString();
    }

    static RecyclerView list(PlayerActivity a) {
        return a.findViewById(R.id.rvChannels);
    }

    static String text(PlayerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types text into the open dialog's field and presses one of its buttons. */
    static void answer(String typed, int button) {
        // A null typed leaves the field as it is; otherwise the dialog's view is cast to EditText
        // and filled.
        if (typed != null) ((EditText) shadowOf(dialog()).getView()).setText(typed);
        dialog().getButton(button).performClick();
        // Runs what the click posted.
        Remote.idle(0);
    }

    @Test
    public void startLoadsSavedPlaylistAndPlaysFirstChannel() throws Exception {
        PlayerActivity a = launch(Remote.url("playlist.m3u"), null).get();
        // The status text shows while the list loads and is GONE once the first entry plays.
        assertEquals("Đang tải danh sách...", text(a, R.id.txtStatus));
        assertTrue(Remote.waitFor(() -> list(a).getAdapter().getItemCount() == 13));
        assertEquals(LIVE + "vtv1.m3u8", playing(a));
        assertEquals(View.GONE, a.findViewById(R.id.txtStatus).getVisibility());
    }

    @Test
    public void badOrEmptyPlaylistOpensChangeLinkDialog() throws Exception {
        // The server answers 404, so the load fails and the change-link dialog opens.
        PlayerActivity a = launch(Remote.url("missing.m3u"), null).get();
        assertTrue(Remote.waitFor(() -> dialog() != null && dialog().isShowing()));
        assertEquals("Không tải được danh sách kênh, vui lòng nhập link IPTV mới.",
                shadowOf(dialog()).getMessage().toString());
        answer(null, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());

        // A body with only the header parses to an empty list, which gets its own message.
        Remote.bodies.put("empty.m3u", "#EXTM3U\n\n");
        // Cleared so that dialog() sees only dialogs opened from here on.
        ShadowAlertDialog.reset();
        ActivityController<PlayerActivity> c = launch(Remote.url("empty.m3u"), null);
        PlayerActivity b = c.get();
        assertTrue(Remote.waitFor(() -> dialog() != null && dialog().isShowing()));
        assertEquals("Danh sách kênh trống, vui lòng nhập link IPTV mới.", shadowOf(dialog()).getMessage().toString());
        answer("   ", AlertDialog.BUTTON_POSITIVE); // a blank entry changes nothing
        assertEquals(Remote.url("empty.m3u"), b.getSharedPreferences("settings", 0).getString("playlistUrl", null));

        ShadowAlertDialog.reset();
        // recreate builds a new activity, and the dialog shows again; saving a good link reloads
        // the list and plays entry 0.
        PlayerActivity d = c.recreate().get(); // a configuration change keeps the link
        assertTrue(Remote.waitFor(() -> dialog() != null && dialog().isShowing()));
        answer(Remote.url("playlist.m3u"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Remote.url("playlist.m3u"), d.getSharedPreferences("settings", 0).getString("playlistUrl", null));
        assertTrue(Remote.waitFor(() -> list(d).getAdapter().getItemCount() == 13));
        assertEquals(LIVE + "vtv1.m3u8", playing(d));

        ShadowAlertDialog.reset();
        ShadowLog.clear();
        // A socket that accepts nothing holds the load open while the activity is closed;
        // accepting and closing the connection afterwards makes the load fail.
        try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ActivityController<PlayerActivity> e = launch("http://127.0.0.1:" + held.getLocalPort() + "/", null);
            Remote.press(e.get(), KeyEvent.KEYCODE_BACK); // Back while the list loads
            e.pause().stop().destroy();
            held.accept().close(); // then the load fails
        }
        // The failure is logged as an error under QuanTV; the sleep and idle give any posted
        // dialog time to appear, and none may, since the activity is gone.
        assertTrue(Remote.waitFor(() -> ShadowLog.getLogsForTag("QuanTV").stream().anyMatch(l -> l.type == Log.ERROR)));
        Thread.sleep(200);
        Remote.idle(0);
        assertNull(dialog());
    }

    @Test
    public void deepLinkPlaysAndMarksItsRowAndHomeLinkClosesOnLeave() throws Exception {
        Intent home = new Intent(Intent.ACTION_VIEW,
                Uri.parse("quantv://play?url=" + Uri.encode(LIVE + "vtv3.m3u8") + "&src=home"));
        ActivityController<PlayerActivity> c = launch(Remote.url("playlist.m3u"), home);
        PlayerActivity a = c.get();
        assertEquals(LIVE + "vtv3.m3u8", playing(a));
        assertTrue(Remote.waitFor(() -> list(a).getAdapter().getItemCount() == 13));
        assertEquals(LIVE + "vtv3.m3u8", playing(a));
        // LEFT opens the overlay, whose marked row is the deep-linked entry at index 2.
        Remote.press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(list(a).findViewHolderForAdapterPosition(2).itemView.isSelected());

        // A plain link in a new intent replaces the stream; the home-sourced launch makes the
        // activity finish once the user leaves.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LIVE + "htv7.m3u8")));
        assertEquals(LIVE + "htv7.m3u8", playing(a));
        assertFalse(a.isFinishing());
        c.userLeaving();
        assertTrue(a.isFinishing());

        PlayerActivity b = launch(Remote.url("playlist.m3u"), new Intent(Intent.ACTION_VIEW, Uri.parse(LIVE + "extra.m3u8"))).get();
        assertTrue(Remote.waitFor(() -> list(b).getAdapter().getItemCount() == 13));
        assertEquals(LIVE + "extra.m3u8", playing(b)); // a link outside the list keeps playing
    }

    @Test
    public void channelListOverlay() throws Exception {
        PlayerActivity a = started();
        // Two UPs zap from entry 0 to entry 2, and LEFT opens the overlay with that row focused;
        // DOWN and OK then play the row below and close the overlay.
        Remote.press(a, KeyEvent.KEYCODE_DPAD_UP);
        Remote.press(a, KeyEvent.KEYCODE_DPAD_UP);
        Remote.press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.VISIBLE, list(a).getVisibility());
        assertEquals(2, list(a).getChildAdapterPosition(list(a).getFocusedChild()));
        Remote.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        Remote.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(LIVE + "htv7.m3u8", playing(a));
        assertEquals(View.GONE, list(a).getVisibility());

        list(a).post(() -> {});
        Remote.press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        // A click on a row, as touch gives, plays entry 5 and also closes the overlay.
        list(a).findViewHolderForAdapterPosition(5).itemView.performClick();
        assertEquals(LIVE + "hanoi1.m3u8", playing(a));
        assertEquals(View.GONE, list(a).getVisibility());

        // RIGHT and BACK each close the overlay, and BACK used that way does not finish the
        // activity.
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BACK}) {
            Remote.press(a, KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals(View.VISIBLE, list(a).getVisibility());
            Remote.press(a, key);
            assertEquals(View.GONE, list(a).getVisibility());
        }
        assertFalse(a.isFinishing());
        Remote.press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        // The overlay stays through 4 s idle, and DOWN restarts its timer; it hides between 4 and
        // 5.1 s after the last key.
        Remote.idle(4000);
        Remote.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        Remote.idle(4000);
        assertEquals(View.VISIBLE, list(a).getVisibility());
        Remote.idle(1100);
        assertEquals(View.GONE, list(a).getVisibility());
    }

    @Test
    public void zappingWrapsAtBothEnds() throws Exception {
        PlayerActivity a = started();
        // From entry 0, DOWN wraps to the last entry and CHANNEL_UP wraps back to 0. PAGE_UP and
        // DPAD_UP each step up once, reaching entry 2, and CHANNEL_DOWN and PAGE_DOWN step back to
        // 0.
        Remote.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(LIVE + "thvl2.m3u8", playing(a));
        Remote.press(a, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(LIVE + "vtv1.m3u8", playing(a));
        Remote.press(a, KeyEvent.KEYCODE_PAGE_UP);
        Remote.press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(LIVE + "vtv3.m3u8", playing(a));
        Remote.press(a, KeyEvent.KEYCODE_CHANNEL_DOWN);
        Remote.press(a, KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals(LIVE + "vtv1.m3u8", playing(a));
    }

    @Test
    public void numberEntryPlaysChannelAfter800ms() throws Exception {
        PlayerActivity a = started();
        // Top-row and numpad digits both count: 1 then 2 shows 12 at once. The change comes 800 ms
        // after the last digit, to entry index 11, since numbers are 1-based.
        Remote.press(a, KeyEvent.KEYCODE_1);
        Remote.press(a, KeyEvent.KEYCODE_NUMPAD_2);
        assertEquals("Kênh: 12", text(a, R.id.txtStatus));
        Remote.idle(600);
        assertEquals(LIVE + "vtv1.m3u8", playing(a));
        Remote.idle(200);
        assertEquals(LIVE + "anninh.m3u8", playing(a));
        assertEquals(View.GONE, a.findViewById(R.id.txtStatus).getVisibility());

        // 90 is past the 13 entries, so a toast reports it and the stream stays.
        Remote.press(a, KeyEvent.KEYCODE_9);
        Remote.press(a, KeyEvent.KEYCODE_0);
        Remote.idle(800);
        assertEquals("Không có kênh 90", ShadowToast.getTextOfLatestToast());
        assertEquals(LIVE + "anninh.m3u8", playing(a));
    }

    @Test
    public void shortOkShowsInfoBarFor4s() throws Exception {
        PlayerActivity a = started();
        // A short OK, 50 ms against the 600 ms hold for quick settings, shows the bar with the
        // title, the SD badge and the current clock.
        Remote.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, a.findViewById(R.id.infoBar).getVisibility());
        assertEquals("VTV1 HD", text(a, R.id.tvChannelTitle));
        assertEquals("SD", text(a, R.id.tvBadge));
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()), text(a, R.id.tvClock));
        assertEquals("Đang phát", text(a, R.id.tvNow));
        assertEquals("Tiếp theo", text(a, R.id.tvNext));
        // The bar hides between 3.9 and 4.1 s after it opened.
        Remote.idle(3900);
        assertEquals(View.VISIBLE, a.findViewById(R.id.infoBar).getVisibility());
        Remote.idle(200);
        assertEquals(View.GONE, a.findViewById(R.id.infoBar).getVisibility());

        Remote.press(a, KeyEvent.KEYCODE_DPAD_DOWN); // the last entry has no name
        // ENTER also opens the bar.
        Remote.press(a, KeyEvent.KEYCODE_ENTER);
        assertEquals(LIVE + "thvl2.m3u8", text(a, R.id.tvChannelTitle));
    }

    @Test
    public void leavingReleasesAndComingBackResumesAndBackCloses() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LIVE + "htv9.m3u8"));
        ActivityController<PlayerActivity> c = launch(Remote.url("playlist.m3u"), link);
        PlayerActivity a = c.get();
        Player before = ((PlayerView) a.findViewById(R.id.playerView)).getPlayer();
        // Stopping leaves the old player idle, and the list load still finishes while stopped.
        c.pause().stop();
        assertEquals(Player.STATE_IDLE, before.getPlaybackState());
        assertTrue(Remote.waitFor(() -> list(a).getAdapter().getItemCount() == 13));
        c.start().resume();
        // Resuming builds a new player that plays the same deep-linked stream.
        assertNotSame(before, ((PlayerView) a.findViewById(R.id.playerView)).getPlayer());
        assertEquals(LIVE + "htv9.m3u8", playing(a));
        assertFalse(a.isFinishing());
        // BACK with no overlay open closes the player.
        Remote.press(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }
}

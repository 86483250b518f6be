/*
 * Drives one PlayerActivity from system properties and prints a plain-text snapshot of the screen
 * before and after each step. run builds the activity, waits for loading to end, then applies each
 * step. After every step show reads the status line, channel list, info bar, latest dialog, toast,
 * player state, started activity and new TV provider inserts. Two fields carry state between
 * snapshots so that toasts and provider inserts already printed are not repeated.
 */
package vn.velrimex.quantv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): launches PlayerActivity as Android's launcher does, on the
 * playlist in stubs/ served on this machine (-Dplaylist=LINK for another one, -Dlink=LINK for a
 * deep link), plays the remote-control steps of -Dsteps and prints what the screen shows after
 * each. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private PlayerActivity a;
    /**
     * Text of the toast printed last; a toast is printed again only when its text differs.
     */
    private String lastToast;
    /**
     * Number of content-resolver inserts already printed, so each snapshot lists only the newer
     * ones.
     */
    private int homeRowsShown;

    @Test
    public void run() throws Exception {
        String link = System.getProperty("link", "");
        // commit writes synchronously, so the playlist link is stored before the activity is
        // created and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("playlistUrl", System.getProperty("playlist", Remote.url("playlist.m3u"))).commit();
        // An empty link starts the player as the launcher would; any other value becomes an
        // ACTION_VIEW intent carrying that URI.
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName("vn.velrimex.quantv", PlayerActivity.class.getName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        a = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        show("start");
        // Loading counts as finished once the status line is hidden or a dialog is showing.
        Remote.waitFor(() -> a.findViewById(R.id.txtStatus).getVisibility() == View.GONE
                || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        show("playlist loaded");
        // With no steps the split yields a single empty string, which the next line skips.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            // The limit of 3 keeps a hold step such as hold:DPAD_DOWN:800 as ["hold", "DPAD_DOWN",
            // "800"].
            String[] p = step.split(":", 3);
            // type, row and button act on the most recent dialog; type and button assume it is an
            // AlertDialog.
            Dialog d = ShadowDialog.getLatestDialog();
            switch (p[0]) {
                case "wait": Remote.idle(Long.parseLong(p[1])); break;
                case "hold": Remote.hold(a, key(p[1]), Long.parseLong(p[2])); break;
                // substring(5) takes everything after "type:", so typed text may contain colons,
                // e.g. type:a:b gives "a:b"; it cannot contain spaces, because steps are split on
                // whitespace.
                case "type": ((EditText) shadowOf((AlertDialog) d).getView()).setText(step.substring(5)); break;
                case "row": Remote.pick(d, Integer.parseInt(p[1])); break;
                case "button":
                    // -3 to -1 are the neutral, negative and positive dialog buttons; each button
                    // whose label equals p[1] is clicked.
                    for (int b = -3; b <= -1; b++) {
                        TextView button = ((AlertDialog) d).getButton(b);
                        if (button != null && button.getText().toString().equals(p[1])) button.performClick();
                    }
                    Remote.idle(0);
                    break;
                // Any other word is a key name, e.g. DPAD_UP presses KEYCODE_DPAD_UP.
                default: Remote.press(a, key(p[0]));
            }
            Remote.waitFor(() -> true);
            show(step);
        }
    }

    private static int key(String name) {
        // An unknown name maps to KEYCODE_UNKNOWN and stops the run instead of pressing nothing.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("no key " + name);
        return code;
    }

    /**
     * Only visible parts of the screen are printed, each under its own label, with a heading line
     * naming the step.
     */
    private void show(String step) {
        StringBuilder o = new StringBuilder("== " + step + "\n");
        TextView status = a.findViewById(R.id.txtStatus);
        if (status.getVisibility() == View.VISIBLE) o.append("status: ").append(status.getText()).append('\n');
        RecyclerView rv = PlayerActivityTest.list(a);
        if (rv.getVisibility() == View.VISIBLE) {
            o.append("channel list:\n");
            for (int i = 0; i < rv.getChildCount(); i++) {
                ViewGroup row = (ViewGroup) rv.getChildAt(i);
                // The focused row is marked with ">" and the selected row with [playing]; the
                // first two child views are printed as "number. name".
                o.append(row.isFocused() ? "  > " : "    ")
                        .append(((TextView) row.getChildAt(0)).getText()).append(". ")
                        .append(((TextView) row.getChildAt(1)).getText())
                        .append(row.isSelected() ? "  [playing]" : "").append('\n');
            }
        }
        if (a.findViewById(R.id.infoBar).getVisibility() == View.VISIBLE) {
            o.append("info bar:");
            for (int id : new int[] {R.id.tvChannelTitle, R.id.tvBadge, R.id.tvClock, R.id.tvNow, R.id.tvNext}) {
                o.append(" | ").append(PlayerActivityTest.text(a, id));
            }
            o.append('\n');
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog && d.isShowing()) {
            AlertDialog ad = (AlertDialog) d;
            o.append("dialog: ").append(shadowOf(ad).getTitle());
            CharSequence message = shadowOf(ad).getMessage();
            if (message != null && message.length() > 0) o.append(" - ").append(message);
            o.append('\n');
            CharSequence[] rows = shadowOf(ad).getItems();
            for (int i = 0; rows != null && i < rows.length; i++) o.append("  row ").append(i).append(": ").append(rows[i]).append('\n');
            // Buttons are listed as positive, negative, then neutral, and only when they exist and
            // are visible.
            for (int b = -1; b >= -3; b--) {
                if (ad.getButton(b) != null && ad.getButton(b).getVisibility() == View.VISIBLE) {
                    o.append("  button: ").append(ad.getButton(b).getText()).append('\n');
                }
            }
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) o.append("toast: ").append(toast).append('\n');
        lastToast = toast;
        // A finishing activity prints "closed" instead of the playing stream.
        o.append("player: ").append(a.isFinishing() ? "closed" : PlayerActivityTest.playing(a)).append('\n');
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // printed once, by class name or, for an implicit intent, by action.
        Intent started = shadowOf(a).getNextStartedActivity();
        if (started != null) o.append("started: ").append(started.getComponent() != null
                ? started.getComponent().getShortClassName() : started.getAction()).append('\n');
        java.util.List<ShadowContentResolver.InsertStatement> home =
                shadowOf(a.getContentResolver()).getInsertStatements();
        // Channel inserts print their display name and preview-program inserts their title, each
        // followed by the intent URI when present.
        for (; homeRowsShown < home.size(); homeRowsShown++) {
            ShadowContentResolver.InsertStatement s = home.get(homeRowsShown);
            ContentValues v = s.getContentValues();
            o.append("home: ").append(s.getUri().getLastPathSegment()).append(" | ")
                    .append(v.containsKey(TvContract.Channels.COLUMN_DISPLAY_NAME)
                            ? v.get(TvContract.Channels.COLUMN_DISPLAY_NAME) : v.get(TvContract.PreviewPrograms.COLUMN_TITLE))
                    .append(v.containsKey(TvContract.PreviewPrograms.COLUMN_INTENT_URI)
                            ? " -> " + v.get(TvContract.PreviewPrograms.COLUMN_INTENT_URI) : "").append('\n');
        }
        System.out.print(o);
    }
}

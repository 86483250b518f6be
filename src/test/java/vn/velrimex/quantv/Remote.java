package vn.velrimex.quantv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Test helper: serves stubs/ (and bodies that a test puts) over HTTP on this machine, and presses
 * remote keys through the activity's window as Android does.
 */
final class Remote {
    static final Map<String, String> bodies = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** The link of a path on the local playlist server, started on first use. */
    static synchronized String url(String path) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String p = ex.getRequestURI().getPath().substring(1);
                Path file = Paths.get("stubs", p);
                byte[] body = bodies.containsKey(p) ? bodies.get(p).getBytes(StandardCharsets.UTF_8)
                        : !p.isEmpty() && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
                ex.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Lets ms of app time pass on the UI thread. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the UI thread until cond holds, for at most 10 s of real time (worker threads). */
    static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** A key pressed and held for holdMs, through the window's view root as a remote sends it. */
    static void hold(Activity a, int code, long holdMs) {
        long t = SystemClock.uptimeMillis();
        send(a, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        idle(holdMs);
        send(a, new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        idle(0);
    }

    static void press(Activity a, int code) {
        hold(a, code, 50);
    }

    /** Presses row i of an open list dialog, as OK on that row does. */
    static void pick(Dialog d, int i) {
        ListView rows = ((AlertDialog) d).getListView();
        rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, i);
        idle(0);
    }

    /** Keys go to the window in front: an open dialog, else the activity. */
    private static void send(Activity a, KeyEvent e) {
        Dialog d = ShadowDialog.getLatestDialog();
        View decor = (d != null && d.isShowing() ? d.getWindow() : a.getWindow()).getDecorView();
        ViewRootImpl root = decor.getViewRootImpl();
        if (!decor.hasWindowFocus()) ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        root.dispatchInputEvent(e);
    }
}

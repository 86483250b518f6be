/*
 * Plays IPTV channels with ExoPlayer on a TV remote, driven by a channel list that ChannelSource
 * loads on a worker thread and that is then synced to the Home screen through HomeChannelManager.
 * Remote keys go first through dispatchKeyEvent, which splits OK into a short press (info bar) and
 * a long press (quick settings), and then through onKeyDown, which handles channel up/down, digit
 * entry and the side channel-list overlay. The state these paths share is channels, currentIndex,
 * overlaySelectedIndex, currentUrl and pendingPlayUrl, and it is changed only on the main thread
 * through runOnUiThread and main-looper handlers. The player is released in onStop, on Back and
 * when leaving after a Home launch, and onStart rebuilds it and replays currentUrl.
 */
package vn.velrimex.quantv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoSize;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The adapter reports a tapped or clicked row through onItemClick(index), where index is a
 * position in channels.
 */
public class PlayerActivity extends AppCompatActivity implements ChannelAdapter.OnItemClick {

    private static final String TAG = "QuanTV";

    private PlayerView playerView;
    /**
     * Null between a release (onStop, onBackPressed, onUserLeaveHint) and the next onStart, so
     * every use checks it first.
     */
    private ExoPlayer player;
    private RecyclerView rvChannels;
    private TextView txtStatus;
    private View infoBar;
    /**
     * Set only by handleIntent when the launching URI carries src=home; it makes onUserLeaveHint
     * stop playback and close the task.
     */
    private boolean startedFromHome = false;

    // Overlay components
    private TextView tvChannelTitle, tvBadge, tvClock, tvNow, tvNext;
    private ProgressBar progress;

    // Trạng thái danh sách kênh & overlay
    private final List<ChannelItem> channels = new ArrayList<>();
    private ChannelAdapter adapter;
    private boolean overlayVisible = false;
    /**
     * Position in channels of the playing row, or -1 when no row is marked; next/prev, the info
     * bar and the Watch Next update all read it.
     */
    private int currentIndex = -1;
    private int overlaySelectedIndex = -1; // focus tạm khi overlay hiện ra

    // Bộ đệm nhập số và handler UI
    private final StringBuilder digitBuffer = new StringBuilder();
    /**
     * Every delayed runnable in this class is posted to the main looper, so the fields it touches
     * are never accessed from two threads at once.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // Deep link (quantv://play?url=...)
    private String pendingDeepLinkUrl = null;

    // Lưu prefs để mở lại playlist gần nhất
    private SharedPreferences prefs;

    /**
     * Used only when the "settings" prefs hold no "playlistUrl"; onCreate replaces it with the
     * saved value, and the change-URL dialog overwrites it.
     */
    private String currentPlaylistUrl = "https://tinyurl.com/vietxiaomi";

    // ===== OK long-press: mở cài đặt nhanh =====
    private static final int OK_LONGPRESS_MS = 600;
    /**
     * Set by the long-press runnable; the OK ACTION_UP handler reads it to skip the short-press
     * action after a long press has already fired.
     */
    private boolean okLongPressedFlag = false;
    /**
     * A separate handler from uiHandler, so removeCallbacks here clears only the OK-timer and hint
     * posts; both run on the main thread.
     */
    private final Handler okKeyHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires only if OK stays down for OK_LONGPRESS_MS: a release at 400 ms removes it first, while
     * holding to 600 ms opens quick settings and marks the press as long.
     */
    private final Runnable okLongPressRunnable = () -> {
        okLongPressedFlag = true;
        showQuickSettingsDialog(); // mở dialog cài đặt nhanh
    };

    // Hint cho lần đầu OK ngắn
    private boolean infoBarJustShown = false;
    /**
     * Posted 5000 ms after a short OK; hideInfoRunnable normally hides the bar at 4000 ms, so this
     * mainly resets infoBarJustShown.
     */
    private final Runnable clearInfoBarHint = () -> {
        if (infoBar != null) infoBar.setVisibility(View.GONE);
        infoBarJustShown = false;
    };
    // Chiều cao video (180 / 360 / 480 / 720 / 1080 ...)
    private int lastVideoHeight = 0;

    // Ẩn InfoBar sau vài giây
    private final Runnable hideInfoRunnable = new Runnable() {
        // Posted with a 4000 ms delay by showInfoOverlay and by the OK release; each post first
        // removes the earlier one, so the bar hides 4 s after the last trigger.
        @Override public void run() {
            if (infoBar != null) infoBar.setVisibility(View.GONE);
        }
    };

    // Nhớ URL đang phát & URL nhận từ Intent (nếu có)
    private String currentUrl = null;
    /**
     * Set by handleIntent and read after a load finishes, to pick the row matching the requested
     * URL; it is cleared only after a non-empty list is applied.
     */
    private String pendingPlayUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must supply every view id looked up below; showInfoOverlay uses the overlay
        // views without null checks.
        setContentView(R.layout.activity_player);

        playerView = findViewById(R.id.playerView);
        rvChannels = findViewById(R.id.rvChannels);
        txtStatus = findViewById(R.id.txtStatus);

        // Overlay refs
        infoBar = findViewById(R.id.infoBar);
        tvChannelTitle = findViewById(R.id.tvChannelTitle);
        tvBadge = findViewById(R.id.tvBadge);
        tvClock = findViewById(R.id.tvClock);
        tvNow = findViewById(R.id.tvNow);
        tvNext = findViewById(R.id.tvNext);
        progress = findViewById(R.id.progress);

        // Khởi tạo player
        player = new ExoPlayer.Builder(this).build();
        // onStart runs right after onCreate, but it sees this non-null player and does not build a
        // second one.
        playerView.setPlayer(player);
        // With the built-in controls off, every playback control comes from the key handling in
        // this class.
        playerView.setUseController(false);

// Lắng nghe kích thước video để hiển thị badge FHD/HD/SD
        player.addListener(new Player.Listener() {
            // Stores the decoded height so showInfoOverlay can map it to a badge; onStart attaches
            // the same listener to each rebuilt player.
            @Override
            public void onVideoSizeChanged(VideoSize vs) {
                // vs.height: 180 / 360 / 480 / 720 / 1080 ...
                lastVideoHeight = vs.height;
            }
        });
        // RecyclerView danh sách kênh
        rvChannels.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChannelAdapter(channels, this);
        rvChannels.setAdapter(adapter);

        // --- Reset timer khi thao tác lên/xuống trong overlay ---
        rvChannels.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only real movement restarts the timer, because RecyclerView also reports
                // zero-distance scrolls after layout changes.
                if (overlayVisible && (dx != 0 || dy != 0)) {
                    scheduleOverlayAutoHide();
                }
            }
        });

        // Đăng ký OnKeyListener cho RecyclerView: nếu đang lướt hoặc nút UP/DOWN → reset timer
        rvChannels.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // When the overlay is hidden the key is ignored here; either way the method
                // returns false so the list still moves focus.
                if (!overlayVisible) return false;
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case android.view.KeyEvent.KEYCODE_DPAD_UP:
                        case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
                        case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
                        case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
                            scheduleOverlayAutoHide();
                            break;
                        default: break;
                    }
                }
                return false; // để hệ thống xử lý tiếp (scroll/focus move)
            }
        });

        // The list stays hidden until DPAD_LEFT opens the overlay through showOverlay(true).
        rvChannels.setVisibility(View.GONE);

        // Prefs
        prefs = getSharedPreferences("quantv", MODE_PRIVATE);

        // LẤY PLAYLIST MẶC ĐỊNH
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Reads the same "settings" file that the change-URL dialog writes to and that quick
        // settings reads "home_enabled" from.
        currentPlaylistUrl = prefs.getString("playlistUrl", currentPlaylistUrl);
        // The load starts before handleIntent, so a URL from the intent usually plays first, and
        // the finished load then reconciles the list with it through pendingPlayUrl.
        loadChannelsFrom(currentPlaylistUrl);

        // Xử lý Intent deep link (nếu có): quantv://play?url=...
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Xử lý deep link mỗi lần Activity nhận Intent mới
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleDeepLink(Intent intent) {
        Uri data = intent.getData();
        if (data != null && "quantv".equals(data.getScheme())) {
            String url = data.getQueryParameter("url");
            if (url != null && !url.isEmpty()) {
                pendingDeepLinkUrl = url;
            }
        }
    }

    /**
     * Accepts a custom-scheme URI whose "url" query parameter names the stream (and whose "src"
     * may be "home"), or a plain http/https URI that is played as a whole; any other scheme, or a
     * missing or empty URL, does nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        android.net.Uri data = intent.getData();
        if (data == null) return;

        String url = null;
        // Scheme checks ignore case, so an upper-case scheme is treated the same as a lower-case
        // one.
        if ("quantv".equalsIgnoreCase(data.getScheme())) {
            String src = data.getQueryParameter("src");
            if (src != null && src.equalsIgnoreCase("home")) {
                startedFromHome = true;
            }
            url = data.getQueryParameter("url");
        } else if ("http".equalsIgnoreCase(data.getScheme()) || "https".equalsIgnoreCase(data.getScheme())) {
            url = data.toString();
        }

        if (url != null && !url.isEmpty()) {
            pendingPlayUrl = url; // nhớ lại URL được yêu cầu

            // Nếu danh sách đã load, tìm index để highlight / đồng bộ adapter
            int idx = findIndexByUrl(url);
            if (idx >= 0) {
                currentIndex = idx;
                overlaySelectedIndex = idx;
                if (adapter != null) adapter.setSelectedIndex(idx);
            }
            // Phát ngay URL được yêu cầu
            playUrl(url);
        }
    }

    /**
     * Linear search by exact string equality; with duplicate URLs the first row wins, and a null
     * or unknown URL gives -1.
     */
    private int findIndexByUrl(String url) {
        if (url == null) return -1;
        for (int i = 0; i < channels.size(); i++) {
            ChannelItem it = channels.get(i);
            if (it != null && url.equals(it.url)) return i;
        }
        return -1;
    }

    /**
     * ChannelSource.loadFrom runs on a worker thread. channels and the adapter are changed only
     * inside runOnUiThread, and any Throwable, including a load failure, ends in the change-URL
     * dialog while the activity is still open.
     */
    private void loadChannelsFrom(final String m3uUrl) {
        Log.d(TAG, "loadChannelsFrom: " + m3uUrl);
        showStatus("Đang tải danh sách...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<ChannelItem> list = ChannelSource.loadFrom(m3uUrl);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is replaced as a whole, so a reload never appends
                            // duplicates; a null result is treated as an empty list.
                            channels.clear();
                            if (list != null) channels.addAll(list);
                            adapter.notifyDataSetChanged();

                            // Đồng bộ danh sách ra Home (Channel + Programs)
                            long channelId = HomeChannelManager.ensureHomeChannel(PlayerActivity.this);
                            // Home sync runs after every load that finishes, even one that returns
                            // an empty list.
                            HomeChannelManager.syncPrograms(PlayerActivity.this, channelId, channels);

                            if (!channels.isEmpty()) {
                                // Without a matching request the first channel is chosen and
                                // played.
                                int idx = 0;
                                // Nếu có pendingPlayUrl (từ intent) thì ưu tiên phát đúng URL đó
                                if (pendingPlayUrl != null) {
                                    int found = findIndexByUrl(pendingPlayUrl);
                                    if (found >= 0) idx = found;
                                    // A requested link that is not in the list keeps playing, and no row is marked.
                                    else if (pendingPlayUrl.equals(currentUrl)) idx = -1;
                                }
                                // Example: a requested URL U that is not in the list and is
                                // already playing gives idx -1, so no row is marked and U is not
                                // restarted; if U is not the current URL, idx stays 0 and channel
                                // 1 starts.
                                currentIndex = idx;
                                overlaySelectedIndex = idx;
                                adapter.setSelectedIndex(idx);

                                // Null when idx is -1, which skips the play step below.
                                ChannelItem first = idx >= 0 ? channels.get(idx) : null;
                                if (first != null && first.url != null) {
                                    // Tránh phát lặp nếu đã đang phát đúng URL
                                    if (currentUrl == null || !first.url.equals(currentUrl)) {
                                        playUrl(first.url);
                                    }
                                }
                                showStatus(null);
                                // Tiêu thụ pendingPlayUrl (đã xử lý)
                                pendingPlayUrl = null;
                            } else {
                                // pendingPlayUrl is kept here, so a later successful load can
                                // still match it.
                                showStatus(null);
                                showChangeIptvUrlDialog("Danh sách kênh trống, vui lòng nhập link IPTV mới.");
                            }
                        }
                    });

                } catch (final Throwable err) {
                    Log.e(TAG, "Tải playlist lỗi: " + err);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showStatus(null);
                            showChangeIptvUrlDialog("Không tải được danh sách kênh, vui lòng nhập link IPTV mới.");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Opening marks currentIndex and moves focus into the list; closing cancels auto-hide and
     * gives focus back to the player view.
     */
    private void showOverlay(boolean show) {
        overlayVisible = show;
        rvChannels.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {
            // Khi mở overlay: chọn item đang phát (hoặc index 0), đẩy focus vào list
            if (currentIndex < 0 && !channels.isEmpty()) currentIndex = 0;
            overlaySelectedIndex = currentIndex;
            if (adapter != null) adapter.setSelectedIndex(overlaySelectedIndex);
            // Posted so that focus and scrolling happen after the list has become visible and been
            // laid out.
            rvChannels.post(new Runnable() {
                @Override public void run() {
                    rvChannels.requestFocus();
                    if (overlaySelectedIndex >= 0) {
                        rvChannels.scrollToPosition(overlaySelectedIndex);
                    }
                }
            });
            // Bật autohide mỗi lần show
            scheduleOverlayAutoHide();
        } else {
            // Without this removal, an earlier timer could fire later and close an overlay that
            // was reopened in the meantime.
            uiHandler.removeCallbacks(overlayAutoHideRunnable);
            playerView.requestFocus(); // trả focus cho player
        }
    }

    @Override
    public void onItemClick(int index) {
        // Out-of-range positions and rows without a URL are ignored, leaving the overlay and the
        // playback unchanged.
        if (index < 0 || index >= channels.size()) return;
        ChannelItem ch = channels.get(index);
        if (ch == null || ch.url == null || ch.url.isEmpty()) return;

        currentIndex = index;
        overlaySelectedIndex = index;
        if (adapter != null) adapter.setSelectedIndex(index);

        // Người dùng chủ động chọn kênh -> hủy lịch tự ẩn và đóng overlay
        showOverlay(false);

        // currentIndex is already updated, so the Watch Next entry written by playUrl describes
        // this row.
        playUrl(ch.url);
    }

    /**
     * Replaces whatever is playing with a single item; when there is no player the URL is only
     * stored, and onStart plays it once the player is rebuilt.
     */
    private void playUrl(String url) {
        if (player == null) {
            // Nếu player chưa sẵn sàng, lưu lại và phát khi onStart tạo player
            currentUrl = url;
            return;
        }
        try {
            MediaItem item = MediaItem.fromUri(android.net.Uri.parse(url));
            player.stop();
            player.clearMediaItems();
            player.setMediaItem(item);
            player.prepare();
            player.play();
            // currentUrl changes only after the player accepted the item, so a failure leaves it
            // on the earlier stream.
            currentUrl = url;

            // Cập nhật Home "Xem tiếp"
            ChannelItem nowCh = (currentIndex >= 0 && currentIndex < channels.size())
                    ? channels.get(currentIndex) : null;
            // The entry comes from currentIndex rather than the URL, so callers set currentIndex
            // first; an out-of-range index passes null.
            HomeChannelManager.updateWatchNext(this, nowCh);

        } catch (Throwable err) {
            // Any error from parsing or preparing is reduced to a short toast, and the previous
            // state is kept.
            Toast.makeText(this, "Player error", Toast.LENGTH_SHORT).show();
        }
    }

    // ===== Status helper =====
    private void showStatus(String text) {
        if (txtStatus == null) return;
        // A null or empty text hides the status line instead of showing a blank one.
        if (text == null || text.length() == 0) {
            txtStatus.setVisibility(View.GONE);
        } else {
            txtStatus.setText(text);
            txtStatus.setVisibility(View.VISIBLE);
        }
    }

    private void playNextChannel() {
        if (channels.isEmpty()) return;

        // With 5 channels and currentIndex 4, the next index wraps to 0; a currentIndex of -1
        // counts as 0, so the next channel is 1.
        if (currentIndex < 0) currentIndex = 0;
        currentIndex = (currentIndex + 1) % channels.size();

        // overlaySelectedIndex is not touched here; showOverlay copies it from currentIndex the
        // next time the list opens.
        if (adapter != null) adapter.setSelectedIndex(currentIndex);

        ChannelItem ch = channels.get(currentIndex);
        if (ch != null && ch.url != null) {
            playUrl(ch.url);
        }
    }

    private void playPrevChannel() {
        if (channels.isEmpty()) return;

        if (currentIndex < 0) currentIndex = 0;
        // Adding the size keeps the result non-negative: with 5 channels and currentIndex 0, (0 -
        // 1 + 5) % 5 = 4.
        currentIndex = (currentIndex - 1 + channels.size()) % channels.size();

        if (adapter != null) adapter.setSelectedIndex(currentIndex);

        ChannelItem ch = channels.get(currentIndex);
        if (ch != null && ch.url != null) {
            playUrl(ch.url);
        }
    }

    private void showChangeIptvUrlDialog(String title) {
        // A load that ends after Back or destroy has no window to show the dialog in.
        if (isFinishing() || isDestroyed()) return;
        final EditText et = new EditText(this);
        et.setSingleLine(true);
        et.setHint("Dán link M3U/M3U8 mới (Người dùng tự nhập)");
        et.setText(""); // input rỗng

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Đổi link IPTV (M3U/M3U8)");
        if (title != null && title.length() > 0) b.setMessage(title);
        b.setView(et);
        b.setPositiveButton("Lưu", (d, w) -> {
            // The text is trimmed, and a blank entry just closes the dialog without saving or
            // reloading.
            String url = et.getText().toString().trim();
            if (!url.isEmpty()) {
                currentPlaylistUrl = url;
                // Written to the "settings" prefs that onCreate reads, so the next launch loads
                // this playlist.
                prefs.edit().putString("playlistUrl", url).apply(); // lưu khi đổi
                // pendingPlayUrl is usually null by now, so the reload plays channel 1 unless that
                // stream is already playing.
                loadChannelsFrom(url);
                Toast.makeText(this, "Đã lưu link IPTV", Toast.LENGTH_SHORT).show();
            }
        });
        b.setNegativeButton("Hủy", null);
        b.show();
    }

    /**
     * Treats the typed digits as a 1-based channel number: "12" selects index 11, and with only 10
     * channels it shows a "no channel 12" toast; "0" gives index -1 and the same toast.
     */
    private final Runnable commitDigitsRunnable = new Runnable() {
        @Override
        public void run() {
            if (digitBuffer.length() == 0) return;

            try {
                // A string too long for an int throws NumberFormatException; it is swallowed, and
                // the buffer is still cleared below.
                int wanted = Integer.parseInt(digitBuffer.toString());
                int idx = wanted - 1;
                if (idx >= 0 && idx < channels.size()) {
                    currentIndex = idx;
                    overlaySelectedIndex = idx;
                    if (adapter != null) adapter.setSelectedIndex(idx);

                    ChannelItem ch = channels.get(idx);
                    if (ch != null && ch.url != null) {
                        playUrl(ch.url);
                        // The overlay is closed only when a row with a URL was actually played.
                        showOverlay(false);
                    }
                } else {
                    Toast.makeText(PlayerActivity.this, "Không có kênh " + wanted, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignore) {}

            // Runs on every path, so the next digit starts a fresh number.
            digitBuffer.setLength(0);
            showStatus(null);
        }
    };

    /**
     * onKeyDown receives only keys that neither dispatchKeyEvent nor the focused view consumed; OK
     * presses with the overlay hidden are consumed earlier and do not reach it.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Mỗi lần bấm phím khi overlay đang mở -> reset timer auto-hide
        if (overlayVisible) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MENU: // MENU cũng reset timer khi overlay đang mở
                    scheduleOverlayAutoHide();
                    break;
                default:
                    // giữ nguyên các phím khác (back/OK xử lý ở dưới)
                    break;
            }
        }


        // Returning false for up/down while the overlay is open leaves the key to the list;
        // returning true stops any further handling.
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_BACK:
                // Back closes an open overlay first, so onBackPressed and its player release run
                // only when the overlay is already hidden.
                if (overlayVisible) { showOverlay(false); return true; }
                break;

            // OK/CENTER: hiện InfoBar hoặc (nếu overlay đang mở) phát kênh đang chọn
            case android.view.KeyEvent.KEYCODE_ENTER:
            case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
                if (!overlayVisible) {
                    // Chưa mở overlay: chỉ bật InfoBar
                    showInfoOverlay();
                    return true;
                } else {
                    // Chọn kênh đang có focus trong danh sách
                    try {
                        // Uses the row that holds focus; when nothing has focus, or the row has no
                        // adapter position, it falls back to overlaySelectedIndex.
                        android.view.View focused = rvChannels.getFocusedChild();
                        int pos = (focused != null)
                                ? rvChannels.getChildAdapterPosition(focused)
                                : overlaySelectedIndex;
                        if (pos == RecyclerView.NO_POSITION) pos = overlaySelectedIndex;
                        if (pos >= 0 && pos < channels.size()) {
                            onItemClick(pos);
                            return true;
                        }
                    } catch (Throwable ignore) {}
                }
                break;

            // Kênh kế tiếp
            case android.view.KeyEvent.KEYCODE_CHANNEL_UP:
            case android.view.KeyEvent.KEYCODE_PAGE_UP:
                // Channel up plays the next channel only when the list is hidden; with the list
                // open the key is left to it.
                if (!overlayVisible) { playNextChannel(); return true; }
                return false;
            case android.view.KeyEvent.KEYCODE_DPAD_UP:
                // DPAD_UP does the same as channel up when the list is hidden, and moves the list
                // selection when it is shown.
                if (!overlayVisible) { playNextChannel(); return true; }
                return false;

            // Kênh trước đó
            case android.view.KeyEvent.KEYCODE_CHANNEL_DOWN:
            case android.view.KeyEvent.KEYCODE_PAGE_DOWN:
                // Channel down and DPAD_DOWN step back through the list with wrap-around, using
                // the same rule as up.
                if (!overlayVisible) { playPrevChannel(); return true; }
                return false;
            case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
                if (!overlayVisible) { playPrevChannel(); return true; }
                return false;

            case android.view.KeyEvent.KEYCODE_MENU:
            case android.view.KeyEvent.KEYCODE_SETTINGS:
                // Mở trang Cài đặt
                startActivity(new android.content.Intent(this, SettingsActivity.class));
                return true;

            case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right closes the open list, left opens it; each key passes through in the other
                // state.
                if (overlayVisible) {
                    showOverlay(false);
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }

            case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
                if (!overlayVisible) {
                    showOverlay(true);
                    return true;
                } else {
                    return false;
                }

            case android.view.KeyEvent.KEYCODE_0:
            case android.view.KeyEvent.KEYCODE_1:
            case android.view.KeyEvent.KEYCODE_2:
            case android.view.KeyEvent.KEYCODE_3:
            case android.view.KeyEvent.KEYCODE_4:
            case android.view.KeyEvent.KEYCODE_5:
            case android.view.KeyEvent.KEYCODE_6:
            case android.view.KeyEvent.KEYCODE_7:
            case android.view.KeyEvent.KEYCODE_8:
            case android.view.KeyEvent.KEYCODE_9: {
                // Maps the top-row key codes to 0–9 one case at a time, so it does not rely on how
                // the key constants are ordered.
                int digit = -1;
                switch (keyCode) {
                    case android.view.KeyEvent.KEYCODE_0: digit = 0; break;
                    case android.view.KeyEvent.KEYCODE_1: digit = 1; break;
                    case android.view.KeyEvent.KEYCODE_2: digit = 2; break;
                    case android.view.KeyEvent.KEYCODE_3: digit = 3; break;
                    case android.view.KeyEvent.KEYCODE_4: digit = 4; break;
                    case android.view.KeyEvent.KEYCODE_5: digit = 5; break;
                    case android.view.KeyEvent.KEYCODE_6: digit = 6; break;
                    case android.view.KeyEvent.KEYCODE_7: digit = 7; break;
                    case android.view.KeyEvent.KEYCODE_8: digit = 8; break;
                    case android.view.KeyEvent.KEYCODE_9: digit = 9; break;
                }
                if (digit >= 0) {
                    digitBuffer.append(digit);
                    // Typing a number closes the list, so the status line showing the typed digits
                    // is not covered.
                    showOverlay(false); // nhập số -> đóng overlay
                    showStatus("Kênh: " + digitBuffer.toString());
                    uiHandler.removeCallbacks(commitDigitsRunnable);
                    // Each digit restarts the 800 ms window: pressing 1 and then 2 within it
                    // commits "12" 800 ms after the 2.
                    uiHandler.postDelayed(commitDigitsRunnable, 800); // auto-commit
                    return true;
                }
                break;
            }
            case android.view.KeyEvent.KEYCODE_NUMPAD_0:
            case android.view.KeyEvent.KEYCODE_NUMPAD_1:
            case android.view.KeyEvent.KEYCODE_NUMPAD_2:
            case android.view.KeyEvent.KEYCODE_NUMPAD_3:
            case android.view.KeyEvent.KEYCODE_NUMPAD_4:
            case android.view.KeyEvent.KEYCODE_NUMPAD_5:
            case android.view.KeyEvent.KEYCODE_NUMPAD_6:
            case android.view.KeyEvent.KEYCODE_NUMPAD_7:
            case android.view.KeyEvent.KEYCODE_NUMPAD_8:
            case android.view.KeyEvent.KEYCODE_NUMPAD_9: {
                int nd = -1;
                switch (keyCode) {
                    case android.view.KeyEvent.KEYCODE_NUMPAD_0: nd = 0; break;
                    case android.view.KeyEvent.KEYCODE_NUMPAD_1: nd = 1; break;
                    case android.view.KeyEvent.KEYCODE_NUMPAD_2: nd = 2; break;
                    case android.view.KeyEvent.KEYCODE_NUMPAD_3: nd = 3; break;
                    case android.view.KeyEvent.KEYCODE_NUMPAD_4: nd = 4; break;
                    case android.view.KeyEvent.KEYCODE_NUMPAD_5: nd = 5; break;
                    case android.view.KeyEvent.KEYCODE_NUMPAD_6: nd = 6; break;
                    case android.view.KeyEvent.KEYCODE_NUMPAD_7: nd = 7; break;
                    case android.view.KeyEvent.KEYCODE_NUMPAD_8: nd = 8; break;
                    case android.view.KeyEvent.KEYCODE_NUMPAD_9: nd = 9; break;
                }
                if (nd >= 0) {
                    // Number-pad digits share the same buffer and timer, so the two kinds of digit
                    // key can be mixed within one number.
                    digitBuffer.append(nd);
                    showOverlay(false);
                    showStatus("Kênh: " + digitBuffer.toString());
                    uiHandler.removeCallbacks(commitDigitsRunnable);
                    uiHandler.postDelayed(commitDigitsRunnable, 800);
                    return true;
                }
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the player only after a release set it to null; the stream restarts from currentUrl
     * with no seek to an earlier position.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Re-init player nếu cần (player đã được nhả ở onStop)
        if (player == null) {
            player = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(player);
            playerView.setUseController(false);

            // VideoSize listener
            player.addListener(new Player.Listener() {
                @Override
                public void onVideoSizeChanged(VideoSize vs) {
                    lastVideoHeight = vs.height; // 180/360/480/720/1080...
                }
            });

            // Resume phát URL cũ
            if (currentUrl != null && !currentUrl.isEmpty()) {
                // Errors here are swallowed, so a bad stored URL leaves a silent player instead of
                // stopping the activity.
                try {
                    MediaItem item = MediaItem.fromUri(android.net.Uri.parse(currentUrl));
                    player.setMediaItem(item);
                    player.prepare();
                    player.play();
                } catch (Throwable ignore) {}
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the uiHandler posts keeps delayed hide and commit runnables from touching views
        // after the activity is gone.
        super.onDestroy();
        try {
            uiHandler.removeCallbacks(overlayAutoHideRunnable);
            uiHandler.removeCallbacks(commitDigitsRunnable);
            uiHandler.removeCallbacks(hideInfoRunnable);
            if (player != null) {
                player.release();
                player = null;
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Runs before the view hierarchy and onKeyDown, which lets OK be timed here for long presses.
     */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        int code = event.getKeyCode();

        // Overlay đang mở: cho OK hoạt động như cũ (click item list)
        if (overlayVisible && (code == android.view.KeyEvent.KEYCODE_DPAD_CENTER || code == android.view.KeyEvent.KEYCODE_ENTER)) {
            // With the overlay open, OK takes the normal route, so onKeyDown plays the focused
            // row.
            return super.dispatchKeyEvent(event);
        }

        // ===== OK: short = hiện InfoBar (có timer tự đóng), long = cài đặt nhanh
        if (code == android.view.KeyEvent.KEYCODE_DPAD_CENTER || code == android.view.KeyEvent.KEYCODE_ENTER) {
            // The repeat-count check keeps auto-repeated DOWN events from restarting the timer
            // while OK is held; those repeats fall through to super instead.
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // Bắt đầu đếm giờ long-press
                okLongPressedFlag = false;
                okKeyHandler.removeCallbacks(okLongPressRunnable);
                okKeyHandler.postDelayed(okLongPressRunnable, OK_LONGPRESS_MS);
                // Consuming the first DOWN keeps onKeyDown from acting on it, so the short/long
                // decision is made only on release.
                return true;
            } else if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                okKeyHandler.removeCallbacks(okLongPressRunnable);
                // After a long press the release does nothing more, because quick settings has
                // already opened.
                if (!okLongPressedFlag) {
                    try {
                        // Bật InfoBar
                        if (!overlayVisible) {
                            showInfoOverlay();
                            infoBarJustShown = true; // đánh dấu lần đầu hiện hint
                        }

                        // Reset timer tự đóng (4s) mỗi lần mở
                        uiHandler.removeCallbacks(hideInfoRunnable);
                        // showInfoOverlay already posted this delay; posting again from the
                        // release gives the same 4 s from this moment.
                        uiHandler.postDelayed(hideInfoRunnable, 4000);

                        // Ẩn InfoBar và xoá cờ hint sau 5s
                        okKeyHandler.removeCallbacks(clearInfoBarHint);
                        okKeyHandler.postDelayed(clearInfoBarHint, 5000);
                    } catch (Throwable ignore) {}
                }
                // Lưu ý: long-press sẽ mở Quick Settings riêng (không chạm InfoBar)
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Only a launch from Home makes leaving the app stop playback and remove the task; other
        // launches keep the activity and rely on onStop.
        if (startedFromHome) {
            // Dừng phát và nhả player
            try {
                if (player != null) {
                    player.stop();
                    player.release();
                    player = null;
                }
            } catch (Throwable ignore) {}

            // Đóng hẳn Activity để thoát về Home tức thì
            try {
                finishAndRemoveTask(); // đóng & xoá khỏi Recents
            } catch (Throwable t) {
                finish(); // fallback
            }

            // Safety net: tắt transition
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Dừng phát và nhả player
        try {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        } catch (Throwable ignore) {}

        // Đóng hẳn Activity để quay về Home ngay lập tức
        try {
            finishAndRemoveTask(); // đóng và xoá khỏi Recents
        } catch (Throwable t) {
            finish();
        }

        // Tắt transition
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Rời app là dừng & nhả player
        try {
            if (player != null) {
                player.stop();
                player.release();   // <- nhả hẳn
                player = null;
            }
        } catch (Throwable ignore) {}
    }

    /**
     * The overlay closes after 5 s with no scroll or navigation key; each such event restarts the
     * count.
     */
    private static final long OVERLAY_AUTO_HIDE_MS = 5000L; // 5s

    // Auto-hide overlay khi không thao tác
    private final Runnable overlayAutoHideRunnable = new Runnable() {
        @Override public void run() {
            // The check makes a late firing after a manual close do nothing.
            if (overlayVisible) showOverlay(false);
        }
    };

    private void scheduleOverlayAutoHide() {
        // Removing before posting keeps at most one pending hide, always measured from the latest
        // event.
        uiHandler.removeCallbacks(overlayAutoHideRunnable);
        uiHandler.postDelayed(overlayAutoHideRunnable, OVERLAY_AUTO_HIDE_MS);
    }

    private void showQuickSettingsDialog() {
        // Lấy trạng thái hiện có
        SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
        // Read once when the dialog opens; the third label and the toggle below both use this
        // snapshot.
        boolean homeOn = sp.getBoolean("home_enabled", false);

        CharSequence[] items = new CharSequence[] {
                "Đổi link playlist",
                "Load lại playlist",
                homeOn ? "Tắt hiển thị kênh ngoài Home" : "Bật hiển thị kênh ngoài Home"
        };

        new AlertDialog.Builder(this)
                .setTitle("Cài đặt nhanh")
                .setItems(items, (d, which) -> {
                    switch (which) {
                        case 0:
                            // Mở dialog nhập link playlist
                            showChangeIptvUrlDialog("Dán link M3U/M3U8 mới (Người dùng tự nhập).");
                            break;

                        case 1:
                            // Load lại playlist hiện tại
                            if (currentPlaylistUrl != null && !currentPlaylistUrl.isEmpty()) {
                                Toast.makeText(this, "Đang load playlist...", Toast.LENGTH_SHORT).show();
                                loadChannelsFrom(currentPlaylistUrl);
                            } else {
                                showChangeIptvUrlDialog("Chưa có link. Dán link M3U/M3U8 để bắt đầu.");
                            }
                            break;

                        case 2:
                            // Bật/tắt kênh ngoài Home
                            boolean enable = !homeOn;
                            getSharedPreferences("settings", MODE_PRIVATE)
                                    .edit().putBoolean("home_enabled", enable).apply();
                            if (enable) {
                                try {
                                    // Enabling creates or reuses the Home channel and pushes the
                                    // current list at once, so the user does not have to wait for
                                    // the next load.
                                    long cid = HomeChannelManager.ensureHomeChannel(this);
                                    HomeChannelManager.syncPrograms(this, cid, channels);
                                    // Mở màn hình tùy chỉnh kênh để user thấy kênh
                                    HomeChannelManager.openCustomizeChannels(this);
                                    Toast.makeText(this, "Đã bật hiển thị kênh ngoài Home", Toast.LENGTH_SHORT).show();
                                } catch (Throwable t) {
                                    Toast.makeText(this, "Không thể đồng bộ kênh ra Home", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(this, "Đã tắt hiển thị kênh ngoài Home", Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                })
                .show();
    }

    private void showOptionsDialog() {
        CharSequence[] items = new CharSequence[]{
                "Đổi link IPTV",
                "Mở Cài đặt",
                "Tùy chỉnh các kênh (Home)",
                "Tải lại danh sách"
        };
        new AlertDialog.Builder(this)
                .setTitle("Tùy chọn")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case 0:
                                showChangeIptvUrlDialog(""); // mở hộp thoại nhập link
                                break;
                            case 1:
                                startActivity(new android.content.Intent(PlayerActivity.this,
                                        SettingsActivity.class));
                                break;
                            case 2:
                                vn.velrimex.quantv.HomeChannelManager.openCustomizeChannels(PlayerActivity.this);
                                break;
                            case 3:
                                loadChannelsFrom(currentPlaylistUrl);
                                break;
                        }
                    }
                })
                .show();
    }

    private void showInfoOverlay() {
        String nameOrUrl;
        // The title falls back from name to URL to a placeholder, so the title view is always
        // given non-null text.
        if (currentIndex >= 0 && currentIndex < channels.size()) {
            ChannelItem it = channels.get(currentIndex);
            nameOrUrl = (it != null)
                    ? ((it.name != null && !it.name.isEmpty()) ? it.name : it.url)
                    : "(chưa có kênh)";
        } else {
            nameOrUrl = "(chưa có kênh)";
        }
        tvChannelTitle.setText(nameOrUrl);

// Badge HD/SD theo kích thước video
        String badge;
        // The height is measured from the last video size: 1080 or more gives FHD, 720–1079 gives
        // HD, and anything lower, including 0 before any frame, gives SD; for example 576 shows
        // SD.
        if (lastVideoHeight >= 1080) badge = "FHD";
        else if (lastVideoHeight >= 720) badge = "HD";
        else badge = "SD";
        tvBadge.setText(badge);

        try {
            // The pattern uses the 24-hour HH:mm format in the device locale, so 14:05 is shown
            // rather than 2:05 PM.
            String hhmm = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
            tvClock.setText(hhmm);
        } catch (Throwable ignore) {}

        // These labels are fixed text; no programme data is read here.
        tvNow.setText("Đang phát");
        tvNext.setText("Tiếp theo");

        infoBar.setVisibility(View.VISIBLE);
        uiHandler.removeCallbacks(hideInfoRunnable);
        // Each call pushes the hide back to 4 s from now.
        uiHandler.postDelayed(hideInfoRunnable, 4000);
    }
}

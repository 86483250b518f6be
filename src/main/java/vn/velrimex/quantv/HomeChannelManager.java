package vn.velrimex.quantv;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.List;

/**
 * Keeps the app's preview channel on the Android TV Home screen (one program per playlist entry)
 * and its Watch Next row, through the platform's TV provider (API 26+). Nothing is written while
 * Home display ("home_enabled" in the "settings" preferences) is off. None of the methods throws
 * where there is no TV provider.
 */
public class HomeChannelManager {

    private static final String TAG = "QuanTV";
    private static final String KEY_CHANNEL_ID = "home_channel_id";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static boolean enabled(Context ctx) {
        return Build.VERSION.SDK_INT >= 26 && prefs(ctx).getBoolean("home_enabled", false);
    }

    /** The link that PlayerActivity.handleIntent reads. */
    private static String playLink(ChannelItem ch) {
        return "quantv://play?url=" + Uri.encode(ch.url) + "&src=home";
    }

    private static String title(ChannelItem ch) {
        return (ch.name != null && !ch.name.isEmpty()) ? ch.name : ch.url;
    }

    /** The app's preview channel id, created the first time; -1 while Home display is off. */
    public static long ensureHomeChannel(Context ctx) {
        if (!enabled(ctx)) return -1;
        long id = prefs(ctx).getLong(KEY_CHANNEL_ID, -1);
        if (id >= 0) return id;
        try {
            ContentValues v = new ContentValues();
            v.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
            v.put(TvContract.Channels.COLUMN_DISPLAY_NAME, ctx.getString(R.string.app_name));
            v.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI,
                    new Intent(ctx, PlayerActivity.class).toUri(Intent.URI_INTENT_SCHEME));
            Uri uri = ctx.getContentResolver().insert(TvContract.Channels.CONTENT_URI, v);
            if (uri == null) return -1;
            id = ContentUris.parseId(uri);
            prefs(ctx).edit().putLong(KEY_CHANNEL_ID, id).apply();
            TvContract.requestChannelBrowsable(ctx, id);
            return id;
        } catch (Throwable t) {
            Log.w(TAG, "Home channel: " + t);
            return id;
        }
    }

    /** Replaces the channel's programs by one per playlist entry, in order. */
    public static void syncPrograms(Context ctx, long channelId, List<ChannelItem> channels) {
        if (channelId < 0) return;
        try {
            ContentResolver cr = ctx.getContentResolver();
            cr.delete(TvContract.buildPreviewProgramsUriForChannel(channelId), null, null);
            for (int i = 0; i < channels.size(); i++) {
                ChannelItem ch = channels.get(i);
                ContentValues v = new ContentValues();
                v.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
                v.put(TvContract.PreviewPrograms.COLUMN_TYPE, TvContract.PreviewPrograms.TYPE_CHANNEL);
                v.put(TvContract.PreviewPrograms.COLUMN_TITLE, title(ch));
                v.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, playLink(ch));
                v.put(TvContract.PreviewPrograms.COLUMN_WEIGHT, channels.size() - i);
                cr.insert(TvContract.PreviewPrograms.CONTENT_URI, v);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Home programs: " + t);
        }
    }

    /** The channel being played becomes this app's one Watch Next row. */
    public static void updateWatchNext(Context ctx, ChannelItem channel) {
        if (channel == null || !enabled(ctx)) return;
        try {
            ContentResolver cr = ctx.getContentResolver();
            // The provider limits an app's delete to the rows it wrote itself.
            cr.delete(TvContract.WatchNextPrograms.CONTENT_URI, null, null);
            ContentValues v = new ContentValues();
            v.put(TvContract.WatchNextPrograms.COLUMN_TYPE, TvContract.WatchNextPrograms.TYPE_CHANNEL);
            v.put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE,
                    TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
            v.put(TvContract.WatchNextPrograms.COLUMN_TITLE, title(channel));
            v.put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI, playLink(channel));
            v.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS,
                    System.currentTimeMillis());
            cr.insert(TvContract.WatchNextPrograms.CONTENT_URI, v);
        } catch (Throwable t) {
            Log.w(TAG, "Watch Next: " + t);
        }
    }

    /** Opens the system screen that shows or hides the app's channel on Home. */
    public static void openCustomizeChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            Intent i = new Intent(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE)
                    .putExtra(TvContract.EXTRA_CHANNEL_ID, prefs(ctx).getLong(KEY_CHANNEL_ID, -1));
            ctx.startActivity(i);
        } catch (Throwable t) {
            Log.w(TAG, "Customize channels: " + t);
        }
    }
}

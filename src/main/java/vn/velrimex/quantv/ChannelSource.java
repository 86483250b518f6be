package vn.velrimex.quantv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches an M3U/M3U8 playlist over HTTP(S) and reads its entries. Runs on a worker thread.
 */
public class ChannelSource {

    /**
     * A failed fetch or an HTTP error answer throws; a playlist with no entries gives an empty
     * list. Redirects are followed, including the short links the default playlist uses.
     */
    public static List<ChannelItem> loadFrom(String m3uUrl) throws IOException {
        // HttpURLConnection follows redirects itself except one that changes protocol
        // (http <-> https); those are followed here, up to 5.
        URL url = new URL(m3uUrl);
        HttpURLConnection conn;
        int code;
        for (int hops = 0; ; hops++) {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            if (code < 300 || code >= 400 || location == null || hops == 5) break;
            url = new URL(conn.getURL(), location);
            conn.disconnect();
        }
        try {
            if (code >= 400) throw new IOException("HTTP " + code + " for " + m3uUrl);

            List<ChannelItem> list = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String pendingName = null;
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    if (line.startsWith("#EXTINF")) {
                        int comma = line.indexOf(',');
                        pendingName = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.startsWith("#")) {
                        list.add(new ChannelItem(pendingName, line));
                        pendingName = null;
                    }
                }
            }
            return list;
        } finally {
            conn.disconnect();
        }
    }
}

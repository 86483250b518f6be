/*
 * Checks ChannelSource.loadFrom against bodies served by Remote's local HTTP server: how names
 * pair with links, that a body with no entries gives an empty list, and that an error answer
 * throws.
 */
package vn.velrimex.quantv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

public class ChannelSourceTest {

    @Test
    public void playlistRules() throws Exception {
        // The name is cut after the first comma, which drops the tvg-logo attribute; #EXTVLCOPT is
        // skipped as a comment, and the link after a blank line gets a null name.
        Remote.bodies.put("rules.m3u", "#EXTM3U\r\n#EXTINF:-1 tvg-logo=\"x.png\",Thời sự VTV1\r\n"
                + "#EXTVLCOPT:http-user-agent=tv\r\nhttp://a/1.m3u8\r\n\r\nhttp://a/2.m3u8\n"
                + "#EXTINF:-1,Ba\nhttp://a/3.m3u8\n");
        List<ChannelItem> list = ChannelSource.loadFrom(Remote.url("rules.m3u"));
        assertEquals(3, list.size());
        assertEquals("Thời sự VTV1", list.get(0).name);
        assertEquals("http://a/1.m3u8", list.get(0).url);
        assertNull(list.get(1).name);
        assertEquals("http://a/2.m3u8", list.get(1).url);
        assertEquals("Ba", list.get(2).name);

        Remote.bodies.put("empty.m3u", "#EXTM3U\n");
        assertTrue(ChannelSource.loadFrom(Remote.url("empty.m3u")).isEmpty());
        try {
            // missing.m3u is neither in bodies nor a file under stubs, so the server answers 404.
            ChannelSource.loadFrom(Remote.url("missing.m3u"));
            fail("an HTTP error answer throws");
        } catch (IOException expected) {
        }
    }
}

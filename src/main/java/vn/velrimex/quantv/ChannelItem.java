package vn.velrimex.quantv;

/**
 * One playlist entry: its display name (null when the playlist gives none) and its stream link.
 */
public class ChannelItem {
    public final String name;
    public final String url;

    public ChannelItem(String name, String url) {
        this.name = name;
        this.url = url;
    }
}

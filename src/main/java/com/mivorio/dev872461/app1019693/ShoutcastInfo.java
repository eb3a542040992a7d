package com.mivorio.dev872461.app1019693;

/**
 * A Shoutcast server's status as its 7.html page gives it.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** Non-zero when the stream source is connected. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbps. */
    public int bitrate;
    String songTitle = "";

    /** The one instance that stands for no data. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of the song playing now, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}

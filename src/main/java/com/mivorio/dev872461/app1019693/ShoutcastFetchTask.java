package com.mivorio.dev872461.app1019693;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's Shoutcast v1 status page, 7.html at the root of the stream's server,
 * and parses it into a ShoutcastInfo. The callback gets ShoutcastInfo.empty() when the page cannot
 * be read; a cancelled task hands it nothing.
 */
public class ShoutcastFetchTask extends MetadataFetchTask<String, ShoutcastInfo> {

    /** Hears a fetch's result and, for failures, the response it got. */
    public interface ResultListener {
        void onTrackInfo(ShoutcastInfo info);

        void onResponse(String html, int status);
    }

    /** The page body: current listeners, status, peak, max, unique listeners, bitrate, song title. */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ShoutcastFetchTaskCallback callback;

    public ShoutcastFetchTask(ShoutcastFetchTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // A Shoutcast server sends the stream itself, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, count);
            }
            in.close();
            return parse(page.toString("UTF-8"));
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The song title is last and may hold commas of its own. */
    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return ShoutcastInfo.empty();
        }
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onFinished(info);
    }
}

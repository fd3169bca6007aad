package com.ixlerel.dev2092.app97370;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for the stream's status. The server's /7.html page holds
 * one line, "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
 * songtitle", inside HTML tags.
 */
final class MetadataTask extends PlaylistLoadTask<String, TrackInfo> {

    /** Told on the main thread: an error first, if any, then the info, empty() after an error. */
    interface AudioLoadListener {
        void onTrackInfoLoaded(TrackInfo info);

        void onError(String url, int code);
    }

    /** The server could not be reached, or answered with an HTTP error. */
    static final int ERROR_NOT_REACHABLE = -1;
    /** The server's page is not a status line. */
    static final int ERROR_NOT_STATUS_LINE = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    /** SHOUTcast v1 serves its HTML pages only to browsers. */
    private static final String USER_AGENT = "Mozilla/5.0";

    private final AudioLoadListener listener;
    private String url;
    private int errorCode;

    MetadataTask(AudioLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        TrackInfo info;
        try {
            info = parseStatusLine(readStatusPage(url));
        } catch (IOException e) {
            errorCode = ERROR_NOT_REACHABLE;
            return TrackInfo.empty();
        }
        if (info == null) {
            errorCode = ERROR_NOT_STATUS_LINE;
            return TrackInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onTrackInfoLoaded(info);
    }

    /** The status page of the server that sends a stream: scheme://host:port/7.html. */
    static URL statusPageUrl(String streamUrl) throws MalformedURLException {
        return new URL(new URL(streamUrl), "/7.html");
    }

    /** The status line read from a page, or null when the page holds none. */
    static TrackInfo parseStatusLine(String page) {
        // The title comes last and may itself hold commas, so the split stops at seven parts.
        String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        try {
            return new TrackInfo(
                    Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()), Integer.parseInt(parts[5].trim()),
                    parts[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readStatusPage(String streamUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statusPageUrl(streamUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // disconnect() below closes the stream.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder page = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                page.append(line);
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }
}

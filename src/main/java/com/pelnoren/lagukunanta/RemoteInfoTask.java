/*
 * Fetches a SHOUTcast status page and reports it to a Listener. doInBackground resolves the page
 * URL, fetch downloads it and parse reads its body; on failure doInBackground returns null and
 * leaves a code in error. onPostExecute reads that code and the saved url, calls onError, then
 * calls onResult with the empty info, so the listener always gets exactly one onResult.
 */
package com.pelnoren.lagukunanta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Gets a live stream's info from its SHOUTcast server: the status page /7.html at the root of the
 * stream URL's server, whose body is one line
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
final class RemoteInfoTask extends MetadataTask<String, StreamInfo> {
    /** Receives the result on the main thread. */
    interface Listener {
        /** After a failure, info is StreamInfo.empty(), so the screen still closes its progress dialog. */
        void onResult(StreamInfo info);

        /** Called before onResult when no info was had; url is the stream URL the task was given. */
        void onError(String url, int code);
    }

    /** The status page could not be fetched: the server is down or answered with an error status. */
    static final int ERROR_FETCH = -1;
    /** The server answered with a page that is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private final Listener listener;
    /**
     * Saved in doInBackground so that onPostExecute can pass it to onError.
     */
    private String url;
    private int error;

    RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            // An absolute path resolved against the stream URL keeps its scheme, host and port and
            // replaces the rest, so a stream path /stream becomes /7.html. A malformed URL throws
            // MalformedURLException, which is an IOException, so it also ends as ERROR_FETCH.
            page = fetch(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            error = ERROR_FETCH;
            return null;
        }
        StreamInfo info = parse(page);
        if (info == null) {
            error = ERROR_NOT_STATUS_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(url, error);
            info = StreamInfo.empty();
        }
        listener.onResult(info);
    }

    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // A SHOUTcast v1 server sends the status page, rather than the stream, only to a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // Any status other than 200 becomes an IOException, so it is reported as ERROR_FETCH.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Always decoded as UTF-8, whatever charset the server declares.
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The info of a status page, or null if the page is not one: its body must hold six whole
     * numbers and the song title, comma separated; the title may itself hold commas.
     */
    static StreamInfo parse(String page) {
        // Searched in lower case so that <BODY> matches too; the fields are cut from the original
        // page, so the title keeps its case.
        String lower = page.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        if (start < 0) {
            return null;
        }
        start += "<body>".length();
        int end = lower.indexOf("</body>", start);
        // The limit of 7 leaves any later commas in the last field: a body
        // 12,1,30,100,25,128,Band, Live gives the title "Band, Live". Without a </body> tag,
        // everything after <body> is taken.
        String[] fields = page.substring(start, end < 0 ? page.length() : end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Spaces around a number are allowed; any other text, or a value beyond int range,
                // rejects the page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }
}

package com.pelnoren.lagukunanta;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the play order, repeat mode and current track. Screens build it
 * from their resource arrays (PlaylistExpander); the playlist managers expand, save and load it
 * (PlaylistExpander, PlaylistLoader).
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The list's identity: the key its screen gives it, the same whether built, expanded or loaded. */
    public final String id;
    public final String title;
    /** The asset folder that asset tracks' uris are relative to. */
    public String folder = "audio";
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The shuffled play order, as indexes into items; used in SHUFFLE mode. */
    private final int[] order;
    private int currentIndex = -1;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The index of the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order for SHUFFLE mode. */
    public void shuffle() {
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    public void next(AdvanceReason reason) {
        step(1);
    }

    public void previous() {
        step(-1);
    }

    /**
     * Moves the current track along the play order. Without a current track it goes to the first;
     * past either end it wraps around with ALL_TRACKS repeat and stays put otherwise.
     */
    private void step(int delta) {
        int n = items.size();
        if (n == 0) {
            return;
        }
        boolean shuffled = playbackMode == PlaybackMode.SHUFFLE;
        int position = 0;
        if (isValidIndex(currentIndex)) {
            position = currentIndex;
            for (int i = 0; shuffled && i < n; i++) {
                if (order[i] == currentIndex) {
                    position = i;
                }
            }
            position += delta;
            if (position < 0 || position >= n) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return;
                }
                position = (position + n) % n;
            }
        }
        currentIndex = shuffled ? order[position] : position;
    }

    /** Same list identity; other may be null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Same list with the same tracks in the same rows. */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist that = (Playlist) other;
        if (that.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(that.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks in the same play order, so shuffling one need not shuffle the other. */
    public boolean hasSameOrder(Playlist other) {
        return other == this || (isEqualTo(other) && java.util.Arrays.equals(order, other.order));
    }

    public static boolean isDebugEnabled() {
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    /**
     * True when the list has a feed entry, which must be fetched and expanded by the screen's
     * playlist manager rather than built at once from the arrays.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.of(types[i]) == AudioItem.Source.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a screen's four parallel arrays (files, titles, descriptions, track
     * types), fetching and expanding feed entries. Screens fill it with withResources; managers
     * call expand on their worker thread, and cancel may come from another thread meanwhile.
     */
    public static class PlaylistExpander {
        public String key;
        public String ownerClassName;
        public LoadMode loadMode;
        public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String category;
        public String imageUrl;

        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Source source = AudioItem.Source.of(types[i]);
                    if (source == AudioItem.Source.FEED) {
                        items.addAll(fetchFeed(files[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    }
                }
                state = PlaylistLoader.LoadState.DONE;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoadState.FAILED;
            }
            return this;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (cancelled || state == PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(key, title, new ArrayList<AudioItem>(items));
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.playbackMode = playbackMode;
            playlist.repeatMode = repeatMode;
            if (playbackMode == PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        /** One FILE track for each item of the RSS feed at url that has an enclosure. */
        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String text = null, episodeTitle = null, episodeDescription = null, enclosure = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        text = null;
                        if ("item".equals(name)) {
                            episodeTitle = episodeDescription = enclosure = null;
                        } else if ("enclosure".equals(name)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText();
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("title".equals(name)) {
                            episodeTitle = text;
                        } else if ("description".equals(name)) {
                            episodeDescription = text;
                        } else if ("item".equals(name) && enclosure != null) {
                            episodes.add(new AudioItem(enclosure, episodeTitle, episodeDescription, AudioItem.Source.FILE));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, stamped with the time of saving,
     * and loads it back. The state field may be set to CANCELLED from another thread mid-load.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded or saved file was written, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    text.append(line).append('\n');
                }
                if (state == LoadState.CANCELLED) {
                    return;
                }
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                state = LoadState.DONE;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Source.valueOf(track.getString("source"))));
                }
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name()));
                }
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("imageUrl", playlist.imageUrl).put("tracks", tracks);
                out.write(file.toString(2).getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}

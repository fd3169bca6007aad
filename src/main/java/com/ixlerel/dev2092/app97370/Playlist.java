/*
 * Holds an ordered list of tracks, the index of the current one and a separate shuffled order, and
 * moves through them under the repeat and shuffle modes. PlaylistExpander gathers tracks from
 * parallel string arrays, optionally fetching RSS feeds over HTTP and putting each feed's episodes
 * in its place, then copies its fields into a new Playlist in build(). PlaylistFile saves a
 * Playlist as JSON with the save time to app-private storage, and reads it back by filling a
 * PlaylistExpander and building. Both helpers keep a state that another thread may set to
 * cancelled, and their loops check it between steps. Playlist itself has no locks; checkState
 * throws when called off the main thread.
 */
package com.ixlerel.dev2092.app97370;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of one player screen, with the track being played and the order repeat and shuffle
 * play them in. Built by {@link PlaylistExpander}, stored and read back by {@link PlaylistFile}.
 */
public class Playlist {

    /**
     * OFF stops at either end, ONE_TRACK replays the track only when it ends by itself, and
     * ALL_TRACKS wraps around at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Any mode but SEQUENTIAL plays the shuffled order. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** Who moves to the next track: the listener, or the end of the track playing. */
    public enum NavigationSource { MANUAL, AUTOMATIC }

    /** Stable per screen: the managers key their broadcasts and the service its screens by it. */
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public String channelLink;
    public String version;
    /**
     * Milliseconds since the epoch of the last successful feed read; 0 when no feed was read.
     */
    public long loadedAt;
    /**
     * Taken from the channel's lastBuildDate or pubDate, in milliseconds since the epoch; 0 when
     * neither parsed.
     */
    public long lastModified;
    /** Folder of the asset tracks inside the app's assets. */
    public String assetFolder;
    public String className;
    public LoadMode loadMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Read by PlaylistAdapter to label the current row and to choose its context menu entries.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Never reassigned; currentIndex and the entries of order are indices into it.
     */
    private final List<AudioItem> items;
    /** order[n] is the index of the n-th track in shuffled play. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Either -1 for no current track or a valid index; setCurrentIndex and moveTo both keep this.
     */
    private int currentIndex = -1;

    /**
     * The order starts as 0, 1, ..., n-1, so shuffle mode plays list order until shuffle() is
     * called.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** True when the arrays hold an entry, a feed, that only a manager's expansion can fill in. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(trackTypesRes);
        final String[] files = res.getStringArray(trackFilesRes);
        // Bounded by the shorter array, so surplus entries in either one are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Playlists are shared by the screens and the service without locks, on the main thread only. */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are handed over on the main thread only");
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no track current. */
    public void setCurrentIndex(int index) {
        // For example, setCurrentIndex(5) on a three-track list clears the current track to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Without the -1 test, asking about index -1 while no track is current would answer true.
        return index != -1 && index == currentIndex;
    }

    public String getUriAt(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Whether the other playlist is this screen's playlist, maybe loaded or expanded again. */
    public boolean hasSameId(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSame(Object other) {
        return this == other;
    }

    /** Whether both play the same tracks in the same shuffled order. */
    public boolean hasSameOrderAs(Playlist other) {
        // Compares in shuffled order whatever the shuffle modes are; with orders [1,0] and [0,1]
        // over the same two tracks, the lists do not match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int n = 0; n < order.size(); n++) {
            if (!items.get(order.get(n)).isSameAs(other.items.get(other.order.get(n)))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        // Returns the first match, so duplicate tracks always resolve to the lower index.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new shuffled order. The list itself keeps its order on screen. */
    public void shuffle() {
        // Only the order list is reshuffled, so currentIndex still names the same track, though
        // its position in play order changes.
        Collections.shuffle(order);
    }

    /**
     * Makes the next track current and returns its index, or -1 (current track unchanged) past
     * the end unless all tracks repeat. When a track ends by itself under ONE_TRACK it plays again.
     */
    public int next(NavigationSource source) {
        // A MANUAL move under ONE_TRACK goes on to the next track as usual.
        if (source == NavigationSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track, positionOf gives -1 and play starts at position 0. With three
        // tracks in sequence and track 2 current, OFF gives moveTo(3), which returns -1;
        // ALL_TRACKS wraps to track 0.
        return moveTo(positionOf(currentIndex) + 1);
    }

    /** Makes the track before the current one current; see {@link #next}. */
    public int previous() {
        // ONE_TRACK has no effect here; only next() replays a track.
        final int position = positionOf(currentIndex);
        // With no current track this asks for position -1, which gives -1 unless ALL_TRACKS wraps
        // it to the last position.
        return moveTo(position < 0 ? -1 : position - 1);
    }

    private int moveTo(int position) {
        // Checked first, because wrapping an empty list would yield index -1 or read order.get(0)
        // from an empty list.
        if (items.isEmpty()) {
            return -1;
        }
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Below the start wraps to the last position, past the end to the first.
            position = position < 0 ? items.size() - 1 : 0;
        }
        // In shuffle mode the position is mapped through order: with order [2,0,1], position 1
        // plays track 0.
        currentIndex = shuffleMode == ShuffleMode.SEQUENTIAL ? position : order.get(position);
        return currentIndex;
    }

    /** Where the track with this index comes in play order; -1 for none. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // order.indexOf is a linear scan of the shuffled order.
        return shuffleMode == ShuffleMode.SEQUENTIAL ? index : order.indexOf(index);
    }

    /**
     * Builds a playlist. A screen fills it from its resource arrays on the main thread
     * ({@link #loadResources}); a manager's worker thread expands the arrays with
     * {@link #addTracks}, which fetches every feed entry and puts its episodes in its place, and
     * can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        /** The folder of the app's tracks under src/main/assets. */
        static final String ASSET_FOLDER = "audio";
        /**
         * Used for both connecting and reading, so a stalled feed gives up after 15 seconds at
         * each stage.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * add moves PENDING or DONE to RUNNING and RUNNING back to DONE; cancel sets CANCELLED
         * from any state, and nothing leaves CANCELLED.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String channelLink;
        public String version;
        public long loadedAt;
        public long lastModified;
        /**
         * Default for new builders; fromJson overwrites it with the stored value, which may be
         * null.
         */
        public String assetFolder = ASSET_FOLDER;
        public String className;
        public LoadMode loadMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * Accumulates across add calls; fromJson appends to it directly without any network work.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private final AtomicReference<State> state = new AtomicReference<>(State.PENDING);
        /**
         * Volatile so cancel on another thread sees the connection the worker opened and can
         * disconnect it.
         */
        private volatile HttpURLConnection connection;
        /**
         * Set on the first feed that fails; it stops the remaining entries and makes build return
         * null.
         */
        private boolean failed;

        /** A screen's builder: the playlist's id becomes the {@link #name} the screen sets. */
        public PlaylistExpander(Context context) {
            // The builder's id stays null here, so build uses the name as the playlist's id.
            className = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four parallel arrays as they are, with no network. */
        public PlaylistExpander loadResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            // loadResources passes false, so feed entries are kept as single unexpanded tracks.
            add(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes), false);
            return this;
        }

        /** Adds the tracks of the four arrays, each feed replaced by its episodes. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            add(files, titles, descriptions, types, true);
            return this;
        }

        /** The playlist, or null when a feed could not be read or the expansion was cancelled. */
        public Playlist build() {
            // Returns null after a cancel, even when the tracks were all gathered before it.
            if (failed || isCancelled()) {
                return null;
            }
            // Copies the list, so later add calls on this builder do not change a playlist already
            // built.
            final Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.channelLink = channelLink;
            playlist.version = version;
            playlist.loadedAt = loadedAt;
            playlist.lastModified = lastModified;
            playlist.assetFolder = assetFolder;
            playlist.className = className;
            playlist.loadMode = loadMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // A sequential playlist keeps identity order; switching it to shuffle later plays list
            // order until shuffle() is called.
            if (shuffleMode != ShuffleMode.SEQUENTIAL) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isPending() {
            return state.get() == State.PENDING;
        }

        public boolean isRunning() {
            return state.get() == State.RUNNING;
        }

        public boolean isCancelled() {
            return state.get() == State.CANCELLED;
        }

        /** Safe from any thread: a feed being read is cut off. */
        public void cancel() {
            // Sets CANCELLED even after DONE, so a later build() returns null.
            state.set(State.CANCELLED);
            final HttpURLConnection c = connection;
            if (c != null) {
                // Disconnecting lets a read blocked on this connection end instead of running out
                // its timeout.
                c.disconnect();
            }
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types,
                         boolean expandFeeds) {
            State previous;
            // The retry loop makes the move to RUNNING atomic: if cancel lands between get and
            // compareAndSet, the next pass sees CANCELLED and returns without touching items.
            do {
                previous = state.get();
                if (previous == State.CANCELLED) {
                    return;
                }
            } while (!state.compareAndSet(previous, State.RUNNING));
            // Cancel and failure are checked before each entry, so the entry in progress finishes
            // but no later one starts.
            for (int i = 0; i < files.length && !isCancelled() && !failed; i++) {
                // titles, descriptions and types are read at the files index, so each must hold at
                // least files.length entries or an ArrayIndexOutOfBoundsException follows.
                final AudioItem item = new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.fromName(types[i]));
                if (expandFeeds && item.streamType == AudioItem.TrackType.FEED) {
                    try {
                        readFeed(item.url);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // Tracks from earlier entries stay in items, but build() now returns null.
                        failed = true;
                    }
                } else {
                    items.add(item);
                }
            }
            // compareAndSet rather than set, so a cancel that came during the loop stays
            // CANCELLED.
            state.compareAndSet(State.RUNNING, State.DONE);
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before connecting, so a cancel can disconnect during the connect as well
            // as the read.
            connection = c;
            try {
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                // Any status but 200 is treated as failure for the whole expansion.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                try (InputStream in = c.getInputStream()) {
                    final XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser work out the charset from the stream.
                    parser.setInput(in, null);
                    parseRss(parser);
                }
                // Set only when the feed parsed without throwing.
                loadedAt = System.currentTimeMillis();
            } finally {
                // Cleared before disconnecting, so a later cancel finds no connection from this
                // read.
                connection = null;
                c.disconnect();
            }
        }

        /** RSS 2.0: the channel's details become the playlist's, each enclosure an episode. */
        private void parseRss(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Channel title and author are copied into each episode as it starts, so only values
            // read before an item reach that item.
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem episode = null;
            boolean inImage = false;
            // A cancel stops parsing early; the episodes already added stay, but build() returns
            // null.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                    && !isCancelled(); event = parser.next()) {
                final String tag = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag)) {
                        // An item with no enclosure URL is dropped.
                        if (episode.url != null) {
                            items.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("rss".equals(tag)) {
                    version = parser.getAttributeValue(null, "version");
                } else if ("item".equals(tag)) {
                    episode = new AudioItem(null, null, null, AudioItem.TrackType.STREAM);
                    episode.album = channelTitle;
                    episode.artist = channelAuthor;
                } else if ("image".equals(tag)) {
                    // An image element counts as the channel image only outside an item.
                    inImage = episode == null;
                } else if ("enclosure".equals(tag)) {
                    if (episode != null) {
                        episode.url = parser.getAttributeValue(null, "url");
                    }
                } else if ("itunes:image".equals(tag)) {
                    // Only the first channel-level itunes:image is kept, but a later image/url
                    // block still overwrites artwork.
                    if (episode == null && artwork == null) {
                        artwork = parser.getAttributeValue(null, "href");
                    }
                } else if ("itunes:category".equals(tag)) {
                    if (episode == null && category == null) {
                        category = parser.getAttributeValue(null, "text");
                    }
                } else if (episode != null) {
                    if ("title".equals(tag)) {
                        episode.title = parser.nextText().trim();
                    } else if ("description".equals(tag)) {
                        episode.description = parser.nextText().trim();
                    } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                        episode.artist = parser.nextText().trim();
                    } else if ("pubDate".equals(tag)) {
                        final Date date = parseDate(parser.nextText());
                        if (date != null) {
                            // Calendar.getInstance uses the default time zone, so the year is that
                            // of the date in the device's zone.
                            final Calendar calendar = Calendar.getInstance(Locale.US);
                            calendar.setTime(date);
                            // Only the year of the publication date is kept.
                            episode.year = String.valueOf(calendar.get(Calendar.YEAR));
                        }
                    }
                } else if (inImage) {
                    if ("url".equals(tag)) {
                        artwork = parser.nextText().trim();
                    }
                } else if ("title".equals(tag)) {
                    // The channel title names both the playlist and, through channelTitle, each
                    // later episode's album.
                    channelTitle = parser.nextText().trim();
                    title = channelTitle;
                } else if ("link".equals(tag)) {
                    channelLink = parser.nextText().trim();
                } else if ("description".equals(tag)) {
                    description = parser.nextText().trim();
                } else if ("author".equals(tag) || "itunes:author".equals(tag)
                        || "managingEditor".equals(tag)) {
                    final String text = parser.nextText().trim();
                    // Only the first of author, itunes:author or managingEditor is kept.
                    if (channelAuthor == null) {
                        channelAuthor = text;
                        author = text;
                    }
                } else if ("category".equals(tag)) {
                    final String text = parser.nextText().trim();
                    if (category == null) {
                        category = text;
                    }
                } else if ("lastBuildDate".equals(tag) || "pubDate".equals(tag)) {
                    final Date date = parseDate(parser.nextText());
                    if (date != null) {
                        lastModified = date.getTime();
                    }
                }
            }
        }

        /** RFC 822 dates, as RSS writes them, with a numeric or a named zone. */
        private static Date parseDate(String text) {
            // The first pattern takes a numeric zone such as "+0100", the second a named zone such
            // as "GMT".
            for (String pattern : new String[]{"EEE, d MMM yyyy HH:mm:ss Z",
                    "EEE, d MMM yyyy HH:mm:ss zzz"}) {
                try {
                    return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
                } catch (ParseException ignored) {
                    // try the next pattern
                }
            }
            // Null when neither pattern parses; callers then keep the value they already had.
            return null;
        }
    }

    /**
     * A playlist stored as JSON in the app's private files, with the time it was saved. Reading
     * can be cancelled from another thread by setting {@link #loadState} to CANCELLED.
     */
    public static class PlaylistFile {
        /**
         * start moves PENDING to RUNNING, finish moves RUNNING to DONE or FAILED, and CANCELLED is
         * set directly on the field.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * The updater lets start and finish compare-and-set the public volatile field without
         * wrapping it in an AtomicReference.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistFile, LoadState> LOAD_STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, LoadState.class, "loadState");

        public volatile LoadState loadState = LoadState.PENDING;
        /** When the playlist was written, in milliseconds since the epoch. */
        public long savedTimeMillis;
        /**
         * Given by the constructor for writing, or set by a successful read.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return loadState == LoadState.PENDING;
        }

        public boolean isRunning() {
            return loadState == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }

        /** Throws FileNotFoundException when no file of that name was saved. */
        public void read(Context context, String filename) throws IOException {
            // start fails unless the state is PENDING, so each PlaylistFile runs at most one read
            // or write, and a second call or a prior cancel returns silently.
            if (!start()) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // Reads in 8 KiB chunks and checks for a cancel between chunks; returning leaves
                // the state CANCELLED and playlist unchanged.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8 to match the bytes write() produces.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                savedTimeMillis = json.getLong("savedTimeMillis");
                // fromJson's builder is never cancelled or failed, so a playlist that parses is
                // never null here.
                playlist = fromJson(json.getJSONObject("playlist"));
                finish(LoadState.DONE);
            } catch (IOException | JSONException e) {
                finish(LoadState.FAILED);
                // JSONException is wrapped so that callers handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The save time is taken just before the JSON is built, so the stored value and
                // the field agree.
                savedTimeMillis = System.currentTimeMillis();
                final JSONObject json = new JSONObject()
                        .put("savedTimeMillis", savedTimeMillis)
                        .put("playlist", toJson(playlist));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish(LoadState.DONE);
            } catch (IOException | JSONException e) {
                finish(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist read, or null before a successful read. */
        public Playlist createPlaylist(Context context) {
            // For a PlaylistFile constructed with a playlist, returns that playlist.
            return playlist;
        }

        /** Moves on from PENDING unless a cancel came first. */
        private boolean start() {
            // Fails when the state is RUNNING, finished or CANCELLED.
            return LOAD_STATE.compareAndSet(this, LoadState.PENDING, LoadState.RUNNING);
        }

        /** A cancel that came meanwhile stays. */
        private void finish(LoadState end) {
            // Does nothing unless the state is still RUNNING.
            LOAD_STATE.compareAndSet(this, LoadState.RUNNING, end);
        }

        /**
         * Repeat mode, shuffle mode, current track and playback state are not stored, so a read
         * playlist comes back with their defaults.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            final JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject()
                        .put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year)
                        .put("streamType", item.streamType.name()));
            }
            // In org.json, putting a null value removes the key, so null fields are left out and
            // read back as null by optString.
            return new JSONObject()
                    .put("id", p.id).put("name", p.name).put("title", p.title)
                    .put("description", p.description).put("author", p.author)
                    .put("artwork", p.artwork).put("category", p.category)
                    .put("channelLink", p.channelLink).put("version", p.version)
                    .put("loadedAt", p.loadedAt).put("lastModified", p.lastModified)
                    .put("assetFolder", p.assetFolder).put("className", p.className)
                    .put("loadMode", p.loadMode != null ? p.loadMode.name() : null)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final PlaylistExpander expander = new PlaylistExpander(
                    json.optString("id", null), json.optString("name", null));
            expander.title = json.optString("title", null);
            expander.description = json.optString("description", null);
            expander.author = json.optString("author", null);
            expander.artwork = json.optString("artwork", null);
            expander.category = json.optString("category", null);
            expander.channelLink = json.optString("channelLink", null);
            expander.version = json.optString("version", null);
            expander.loadedAt = json.optLong("loadedAt");
            expander.lastModified = json.optLong("lastModified");
            expander.assetFolder = json.optString("assetFolder", null);
            expander.className = json.optString("className", null);
            final String loadMode = json.optString("loadMode", null);
            // valueOf throws IllegalArgumentException for a name that is not a LoadMode constant.
            expander.loadMode = loadMode != null ? LoadMode.valueOf(loadMode) : null;
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject o = items.getJSONObject(i);
                final AudioItem item = new AudioItem(o.optString("url", null),
                        o.optString("title", null), o.optString("description", null),
                        AudioItem.TrackType.valueOf(o.getString("streamType")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                // Added straight to items instead of through add, so the builder stays PENDING and
                // build() then succeeds.
                expander.items.add(item);
            }
            return expander.build();
        }
    }
}

/*
 * Holds a track list, the index of the current track and a stored shuffle order, and moves through
 * them according to the shuffle and repeat modes. PlaylistExpander gathers tracks from resource
 * arrays, fetching podcast RSS feeds in their place, then builds a Playlist and shuffles it when
 * asked. PlaylistLoader writes a Playlist to an app-private JSON file and reads it back into a new
 * one, keeping the order and the current index. Both helpers publish volatile flags, so another
 * thread can watch their progress or cancel them between steps.
 */
package com.caltavik.kalimosodo;

import android.content.Context;
import android.content.res.Resources;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track and a play order. Indexes passed in and returned are the
 * display indexes (positions in the list); the play order only matters to {@link #advance} and
 * {@link #previous} in {@link ShuffleMode#SHUFFLE} mode.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves on: a user request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The identity of the list (the screen's class name). */
    public String id;
    public String name;
    /** The asset folder; an asset track is opened as {@code folder + "/" + uri}. */
    public String folder;
    public LoadMode loadMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Player state for the current track; PlaylistAdapter reads it only for the row at the current
     * index, to choose the pause, stop and reset menu entries.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * A private copy made in the constructor, so later changes to the caller's list do not reach
     * it.
     */
    private final List<AudioItem> items;
    /** The play order: display indexes in the order they are played when shuffling. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Kept at -1 or a display index; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity play order 0..n-1, which shuffle or PlaylistLoader.load later
     * replaces.
     */
    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Returns the item at the index, or null for a bad index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Returns the uri of the item at the index, or null for a bad index. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** Returns the current index, -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // For example, with three tracks, 5 or -2 clears the current track rather than throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps an argument of -1 from counting as current when nothing is selected.
        return index != -1 && index == currentIndex;
    }

    /** Returns the current item, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Returns the index of this very item, -1 when absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, not contents, so an equal but separate AudioItem is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the index of the first item with the uri, -1 when absent. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null argument matches nothing, because items with a null uri are skipped and
            // equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In sequential mode a fresh 0..n-1 list is built on each call. The stored shuffle order is
     * left untouched and is used again when shuffling resumes.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        final List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Moves to the next track of the play order. At the end of a track with
     * {@link RepeatMode#ONE_TRACK} the current track stays. Past the last track the list starts
     * over when repeating, and has no current track (-1) with {@link RepeatMode#OFF}.
     */
    public void advance(AdvanceReason reason) {
        // Holding on one track applies only to a natural track end. A manual next still moves on,
        // and with no current track the list starts normally.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return;
        }
        final List<Integer> playOrder = playOrder();
        // indexOf gives -1 when there is no current track, so position becomes 0 and the first
        // track of the order plays. Example: with order [2,0,1] and current 0, position is 2, so
        // track 1 comes next.
        int position = playOrder.indexOf(currentIndex) + 1;
        // Example: with order [2,0,1] and current 1, position is 3, past the end. ALL_TRACKS and
        // ONE_TRACK wrap to track 2, while OFF clears the current track.
        if (position >= playOrder.size()) {
            position = repeatMode == RepeatMode.OFF ? -1 : 0;
        }
        // The isEmpty test keeps get(0) from being called on an empty list when repeating.
        currentIndex = position == -1 || playOrder.isEmpty() ? -1 : playOrder.get(position);
    }

    /**
     * Moves to the previous track of the play order. Before the first track the list wraps to the
     * last one when repeating, and stays on the first with {@link RepeatMode#OFF}.
     */
    public void previous() {
        final List<Integer> playOrder = playOrder();
        // An empty list leaves the current index untouched.
        if (playOrder.isEmpty()) {
            return;
        }
        // With no current track indexOf gives -1, so position is -2, and the case below picks the
        // first track in every repeat mode.
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            // Example: with order [2,0,1] and current 2, position is -1. OFF stays on track 2,
            // while repeating wraps to track 1.
            position = repeatMode == RepeatMode.OFF || currentIndex == -1 ? 0 : playOrder.size() - 1;
        }
        currentIndex = playOrder.get(position);
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        // Shuffles the stored order in place, then moves the current track to the front, so
        // advance continues from it through the rest. Example: with current 3 and shuffled
        // [1,3,0,2], the order becomes [3,1,0,2].
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // The cast selects remove(Object), which drops that value rather than the element at
            // that position.
            order.remove((Integer) currentIndex);
            order.add(0, currentIndex);
        }
    }

    /** True when the other list has the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Both the play order and the item at every position must match; AudioItem.areSame decides
        // whether two items match.
        if (other == null || other.size() != size() || !order.equals(other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when the other list has the same identity (id). */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** True when a track of the types array is a podcast feed, which needs expanding. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Only the types array decides the answer. The files array just limits how many entries
        // are checked, so podcast entries past its length are not seen.
        final String[] types = context.getResources().getStringArray(trackTypesResId);
        final String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four resource arrays. A screen builds it from its own arrays; a
     * playlist manager builds it on its worker thread, where podcast feeds are fetched and
     * replaced by their items. Another thread may {@link #cancel} it.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String folder;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Tracks gathered by the addTracks calls, in order; build hands them to the Playlist
         * constructor.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile because cancel, isPending and isRunning may be called from
         * another thread while addTracks runs. started marks that addTracks has begun, running
         * that it is inside its loop, and cancelled that it should stop.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four string array resources. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int trackTypesResId) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per entry; a podcast feed entry adds one remote file track per item of
         * the feed, and no track when the feed cannot be fetched or read.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // Once started is set, isPending stays false even after the loop ends.
            started = true;
            running = true;
            try {
                // Cancellation is checked before each entry, and entries added before the cancel
                // stay in the list.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // The feed is fetched on the calling thread. This entry's title and
                        // description are not used, because each feed item brings its own.
                        addFeedItems(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                // Cleared in finally, so isRunning turns false even when an entry throws.
                running = false;
            }
            return this;
        }

        /** Adds a FILE track for each RSS item with an enclosure, all or none. */
        private void addFeedItems(String feedUrl) {
            // Feed items are buffered and added only after the whole document parses, so a failure
            // or a cancel midway adds nothing.
            final List<AudioItem> feedItems = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                // Fifteen-second limits on connecting and on each read keep a stalled feed from
                // holding the thread indefinitely.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any status other than 200 ends this feed with no tracks.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                final XmlPullParser parser = Xml.newPullParser();
                // With a null encoding the parser works out the encoding from the document itself.
                parser.setInput(connection.getInputStream(), null);
                boolean inItem = false;
                String title = null;
                String description = null;
                String enclosure = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                     event = parser.next()) {
                    // Checked on every parser event, so a cancel stops even a long feed quickly
                    // and discards what was already parsed.
                    if (cancelled) {
                        return;
                    }
                    if (event == XmlPullParser.START_TAG) {
                        final String tag = parser.getName();
                        if ("item".equals(tag)) {
                            // The fields are reset at the start of each item, so values from an
                            // earlier item never carry into the next.
                            inItem = true;
                            title = description = enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            // Only the url attribute is kept; the enclosure's other attributes are
                            // not read.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // Items without an enclosure url have nothing to play and are dropped.
                        if (enclosure != null) {
                            feedItems.add(new AudioItem(enclosure, title, description,
                                    AudioItem.TrackType.FILE));
                        }
                    }
                }
                items.addAll(feedItems);
            } catch (IOException | XmlPullParserException e) {
                // Errors are only logged. addTracks then carries on with the next entry.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Pending means addTracks has not begun and no cancel has arrived; a cancelled expander is
         * never pending.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Returns the playlist with the added tracks and this expander's id, folder and modes. */
        public Playlist build() {
            // The Playlist constructor copies the list, so a later addTracks does not change a
            // playlist that is already built.
            final Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The shuffle happens before any current track is set, so the whole order is random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON to a file private to the app, with the time it was saved, and
     * loads it back. Another thread may set {@link #state} to {@link LoadState#CANCELLED}.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a cancel set from another thread is seen by the read loop in load.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded or saved file was saved (epoch milliseconds). */
        public long timestamp;
        /**
         * Set by the save constructor or by a successful load. createPlaylist returns it, which is
         * null until a load succeeds on a loader built for loading.
         */
        private Playlist playlist;

        /** A loader for {@link #load}. */
        public PlaylistLoader() {
        }

        /** A loader for {@link #save} of the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file; afterwards {@link #timestamp} and {@link #createPlaylist} give its
         * contents.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a saved playlist
         */
        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts does nothing and stays CANCELLED.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            // When the file is absent, openFileInput throws FileNotFoundException. It is an
            // IOException, so it lands in the last catch and leaves the state FAILED.
            try (InputStream in = context.openFileInput(fileName)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // The whole file is read into memory in 8 KB chunks, with a check for a cancel
                // between reads.
                for (int n; (n = in.read(buffer)) != -1 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancel during reading returns with the state left at CANCELLED and no
                // playlist.
                if (state == LoadState.CANCELLED) {
                    return;
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final JSONArray jsonItems = json.getJSONArray("items");
                final List<AudioItem> loaded = new ArrayList<>();
                for (int i = 0; i < jsonItems.length(); i++) {
                    final JSONObject jsonItem = jsonItems.getJSONObject(i);
                    final AudioItem item = new AudioItem(string(jsonItem, "uri"),
                            string(jsonItem, "title"), string(jsonItem, "description"),
                            AudioItem.TrackType.valueOf(jsonItem.getString("type")));
                    item.artist = string(jsonItem, "artist");
                    item.album = string(jsonItem, "album");
                    item.year = string(jsonItem, "year");
                    loaded.add(item);
                }
                final Playlist result = new Playlist(loaded);
                result.id = string(json, "id");
                result.name = string(json, "name");
                result.folder = string(json, "folder");
                // loadMode is absent when it was null at save time, because JSONObject.put with a
                // null value removes the key. string() likewise maps the other missing keys back
                // to null.
                result.loadMode = json.has("loadMode")
                        ? LoadMode.valueOf(json.getString("loadMode")) : null;
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                final JSONArray jsonOrder = json.getJSONArray("order");
                // The order needs exactly one entry per track. Only its length is checked; the
                // entries are taken as stored.
                if (jsonOrder.length() != loaded.size()) {
                    throw new IOException("Bad play order in " + fileName);
                }
                result.order.clear();
                for (int i = 0; i < jsonOrder.length(); i++) {
                    result.order.add(jsonOrder.getInt(i));
                }
                // setCurrentIndex turns a stored index outside the loaded list into -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                // The timestamp is only updated on success, so a failed load leaves the earlier
                // value.
                timestamp = json.getLong("timestamp");
                playlist = result;
                state = LoadState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }

        /** Returns the playlist read by {@link #load}. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time as its {@link #timestamp}. */
        public void save(Context context, String fileName) throws IOException {
            // Unlike load, save ignores an earlier cancel, and it needs a playlist passed to the
            // constructor.
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier file with this name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                final JSONArray jsonItems = new JSONArray();
                // A null field drops out of the JSON because put removes a key given null; load
                // reads the missing key back as null.
                for (AudioItem item : playlist.items) {
                    jsonItems.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                // Taken just before the JSON is written, and kept both in the file and in this
                // loader.
                timestamp = System.currentTimeMillis();
                // The stored play order is written whatever the shuffle mode, so a list saved in
                // sequential mode keeps its last shuffle.
                final JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("loadMode", playlist.loadMode == null ? null : playlist.loadMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("order", new JSONArray(playlist.order))
                        .put("items", jsonItems);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }
    }
}

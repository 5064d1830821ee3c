/*
 * Holds one CacheItem per URI in a ConcurrentHashMap, creates entries lazily through entry(), and
 * turns the whole map to and from the byte form of a cache file. Getters never create entries and
 * fall back to null, NONE or an empty item. Only setState notifies a listener. merge settles URIs
 * that two maps share and can delete files that have been superseded.
 */
package com.caltavik.kalimosodo;

import com.caltavik.kalimosodo.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by URI. AudioCacheService changes it on the main
 * thread while AudioCacheSaver and AudioCacheUpdater read or write it on theirs. Setters create the
 * entry they name.
 */
public class AudioCacheMap {

    /**
     * Told, for each duplicate file that merge tries to delete, the URI, the file's path and
     * whether File.delete succeeded.
     */
    interface DeleteResultListener {
        void deleteResult(String fromUri, String path, boolean deleted);
    }

    /** Shared and never written: AudioCacheService replaces it with a map of its own. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Downloads go to the app's cache directory, which Android sets as java.io.tmpdir in the
     * app's process. The system may clear it; the screens' cache sync then drops the flag.
     */
    private static final String DIRECTORY =
            new File(System.getProperty("java.io.tmpdir"), "audio").getPath();

    /** Hears every state change. */
    public AudioTask.StatusListener statusListener;
    public DeleteResultListener deleteListener;
    /**
     * Concurrent so that the main thread and the service worker threads can read and change it
     * without a ConcurrentModificationException; the fields of each item are set without further
     * locking.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the stored item, first adding a new CacheItem under the URI when none is there, so
     * that later field writes land in the map.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * True even for an entry with no downloaded file, such as one that only has a state or
     * progress set.
     */
    public boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public void setCached(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    /** Null for a URI that is not tracked. */
    public String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : null;
    }

    public void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    public CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    public void setState(String uri, CacheState state) {
        CacheItem item = entry(uri);
        // Setting the same state again is ignored, so the listener hears only real changes; a new
        // entry is compared against whatever state CacheItem starts with.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, state);
            }
        }
    }

    public void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /** The entry itself, or an empty item for a URI that is not tracked. */
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory() {
        return DIRECTORY;
    }

    /**
     * A path in the directory named after the URI's last path segment, behind the URI's hash so
     * that URIs ending in the same name get different files.
     */
    public String createPath(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash covers the whole URI, query included, so two URIs that differ only in their
        // query get different files; a URI ending in a slash leaves an empty name and a path
        // ending in the underscore.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Folds the other map's entries into this one. For a URI both hold, the other map's entry wins,
     * except that an entry with a downloaded file is not given up for one without. When both have
     * a downloaded file at different paths, this map's file is a duplicate: it is deleted and the
     * result goes to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem ours = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            if (ours != null && ours.downloaded) {
                if (!theirs.downloaded) {
                    continue;
                }
                // Equal paths mean both entries name one file, so nothing is deleted; with ours at
                // /a and theirs at /b, /a is deleted and then theirs is stored.
                if (!ours.path.equals(theirs.path)) {
                    boolean deleted = new File(ours.path).delete();
                    if (deleteListener != null) {
                        deleteListener.deleteResult(entry.getKey(), ours.path, deleted);
                    }
                }
            }
            // The other map's CacheItem object itself is stored, not a copy, so the two maps share
            // it from then on.
            items.put(entry.getKey(), theirs);
        }
    }

    /** The form of a cache file: the entry count, then per entry its URI and fields. */
    void write(OutputStream out) throws IOException {
        // The copy comes first so that the count written matches the entries written, even if
        // another thread changes the map during the write.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.path);
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
        }
        // Flushes the buffer but leaves the stream open; the caller closes it.
        data.flush();
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // A map that has been read has no listeners, so a merge into it deletes files without
        // reporting them.
        AudioCacheMap map = new AudioCacheMap(null);
        // Reads exactly the count written first; zero or a negative count gives an empty map, and
        // a truncated file ends in EOFException.
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = map.entry(data.readUTF());
            item.path = data.readUTF();
            item.downloaded = data.readBoolean();
            // An unknown state name throws IllegalArgumentException, which the callers catch along
            // with IOException.
            item.state = CacheState.valueOf(data.readUTF());
            item.progress = data.readInt();
        }
        return map;
    }
}

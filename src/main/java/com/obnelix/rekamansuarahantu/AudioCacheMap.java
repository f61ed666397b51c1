/*
 * Maps each source URI to a CacheItem in a LinkedHashMap kept in access order, so every get or put
 * moves that URI to the newest end and iteration starts at the least recently used. Setters go
 * through obtain, which creates a missing item and then runs evict. Eviction walks from the oldest
 * end, skips pinned items, deletes each evicted item's file and reports the outcome to the delete
 * listener. read and write store the whole map as a JSON array in an app-private file, and merge
 * folds another map into this one. All map access is synchronized on the instance.
 */
package com.obnelix.rekamansuarahantu;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio files, keyed by the URI each was downloaded from, least recently used first.
 * Once the map holds more than maxItems, unpinned items are evicted and their files deleted.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String path, boolean result);
    }

    /**
     * Its limit is 0, so an unpinned item added here is evicted by the same obtain call that adds
     * it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called on every setStatus, after the new status is stored. When it is null, no one is told.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxItems;
    /**
     * The arguments are initial capacity 16, load factor 0.75 and accessOrder true. The last one
     * makes iteration run from least to most recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * Gives the item for the URI, created when it is missing; evicts the least recently used
     * unpinned items past maxItems.
     */
    private synchronized CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            evict();
        }
        return item;
    }

    private synchronized void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The walk stops once the map is back at maxItems or runs out of entries; if every
        // remaining item is pinned, the map stays over its limit. Example: with maxItems 2 and A
        // (pinned) then B, adding C makes the size 3; A is skipped, B is removed, and A and C are
        // left.
        while (items.size() > maxItems && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (!item.pinned) {
                iterator.remove();
                // An empty path means no file is recorded, so the item is dropped without touching
                // the disk or calling the listener.
                if (item.path.length() > 0) {
                    File file = new File(item.path);
                    // A file that no longer exists counts as successfully deleted.
                    boolean result = !file.exists() || file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(entry.getKey(), item.path, result);
                    }
                }
            }
        }
    }

    /**
     * The listener runs on the caller's thread, after the status has been stored.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        obtain(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
        // The size is stored first, so a status listener that reads the item sees the new size.
        obtain(uri).size = size;
        setStatus(uri, status);
    }

    public void setSize(String uri, int size) {
        obtain(uri).size = size;
    }

    public void setPinned(String uri, boolean pinned) {
        obtain(uri).pinned = pinned;
    }

    public void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    /**
     * Unlike the setters, a missing URI gives a fresh, unattached item with an empty path and
     * READY status, and nothing is added to the map. A hit still counts as an access and moves the
     * URI to the newest end.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String uri) {
        return getItem(uri).path;
    }

    /**
     * Only the last path segment is returned. An unknown URI has an empty path, which gives an
     * empty name.
     */
    public String getName(String uri) {
        return new File(getPath(uri)).getName();
    }

    public boolean isCached(String uri) {
        return getPath(uri).length() > 0;
    }

    /**
     * Cached only means a path is recorded. Downloaded also requires the file to exist at the
     * moment of the call.
     */
    public boolean isDownloaded(String uri) {
        return isCached(uri) && new File(getPath(uri)).exists();
    }

    public String getDirectory() {
        // The folder is Android/data/<package>/cache/audio under external storage, where the
        // package name is taken from this class.
        File appFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getClass().getPackage().getName());
        return new File(appFolder, "cache/audio").getAbsolutePath();
    }

    /**
     * A path in the cache folder named from the URI, so each URI has its own, with the URI's
     * file extension.
     */
    public String generatePath(String uri) {
        // getFileExtensionFromUrl returns an empty string when the URI has no usable extension, so
        // the name is used bare in that case. A URI ending in .mp3 gives <uuid>.mp3.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // A name-based UUID of the URI's bytes is the same on every call, so repeated downloads of
        // one URI map to one path.
        String name = UUID.nameUUIDFromBytes(uri.getBytes()).toString();
        return new File(getDirectory(), extension.length() > 0 ? name + "." + extension : name).getAbsolutePath();
    }

    /**
     * Adds the other map's items that this map lacks.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // On a clash this map's item wins. New entries are added at the newest end, in the
                // other map's order, and they are the same CacheItem objects the other map holds.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Eviction runs once, after all entries are added, using this map's limit.
        evict();
    }

    /**
     * Reads a map written by write() from the app-private file; a missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename, DeleteListener deleteListener) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // The whole file is collected in memory first because the JSON array is parsed from
            // the complete text.
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // The limit comes from the service's default, not from the file. Items are put directly,
        // so no eviction runs and a file with more items keeps them all until the next obtain or
        // merge. Putting them in file order restores the least-recently-used order that write
        // produced.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = json.getString("path");
            item.size = json.getInt("size");
            // valueOf expects the exact enum name that write stores with name().
            item.status = CacheItem.Status.valueOf(json.getString("status"));
            item.pinned = json.getBoolean("pinned");
            cacheMap.items.put(json.getString("uri"), item);
        }
        return cacheMap;
    }

    /**
     * Writes the items, least recently used first, to the app-private file as JSON.
     */
    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path).put("size", item.size)
                        .put("status", item.status.name()).put("pinned", item.pinned));
            }
        } catch (JSONException e) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}

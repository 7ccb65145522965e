/*
 * Keeps one CacheItem per media URI in a concurrent map, and the setters create items when they
 * are first needed. Only each URI's path and downloaded flag go to the private file, as a count
 * followed by one record per URI. The status and progress are not saved, so after load every item
 * is READY with progress 0. merge folds another map in and prefers downloaded items, and
 * buildItemPath gives each URI a stable file name in the audio folder.
 */
package com.DalviNex.santridigital;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a map from media URIs to their CacheItems, which reads and writes itself as a
 * private file.
 */
public class AudioCacheMap {
    /**
     * Told when a merge deletes a downloaded file that it does not keep.
     */
    public interface DeleteListener {
        void onItemDeleted(String fromUri, String path, boolean success);
    }

    /**
     * A map that stands for no cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Only setItemStatus calls it; it may be null, and then changes go unreported.
     */
    AudioCacheListener.StatusListener statusListener;
    DeleteListener deleteListener;

    // The items are also read and changed by AudioCacheUpdater on its own thread.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // The item of the URI, created when there is none.
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // The new item is stored, so later setters on the same URI change this item.
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Sets the status of the URI's item, creating the item, and tells the status listener when
     * the status changes.
     */
    public void setItemStatus(String uri, CacheItem.Status status) {
        // changed is computed before item() creates the entry, so a URI new to the map counts as
        // changed even when it is set to READY.
        boolean changed = !items.containsKey(uri) || items.get(uri).status != status;
        item(uri).status = status;
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public void setItemProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI gets a new item that is not stored, so changes to it are lost and hasItem
        // stays false.
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    /**
     * @return the path of the URI's file, or "" when it has none.
     */
    public String getItemPath(String uri) {
        String path = getItem(uri).path;
        return path != null ? path : "";
    }

    /**
     * @return the folder of the app's audio files on external storage.
     */
    public String getDirectory() {
        // The folder is on shared external storage, not in the app's private files.
        return new File(Environment.getExternalStorageDirectory(), "SantriDigital/audio").getPath();
    }

    /**
     * @return the path that the URI's audio is downloaded to: a file of its own in
     * getDirectory(), with the URI's extension.
     */
    public String buildItemPath(String uri) {
        // Example: for a URI whose last segment is talk.mp3, dot is 4 and the extension is ".mp3";
        // with no segment or no dot, the extension is empty.
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        // A name-based UUID of the URI's UTF-8 bytes, so the same URI always maps to the same file
        // name.
        UUID id = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8));
        return new File(getDirectory(), id + extension).getPath();
    }

    /**
     * Adds the other map's items. Where this map has the URI, its item stays, unless only the
     * other's has been downloaded; where both have been downloaded to different files, the other's
     * file is deleted and the delete listener is told.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(uri);
            // A URI this map lacks, or has only as not downloaded while the other's item is
            // downloaded, takes the other's item object itself.
            if (mine == null || (!mine.downloaded && theirs.downloaded)) {
                items.put(uri, theirs);
            } else if (mine.downloaded && theirs.downloaded && !mine.path.equals(theirs.path)) {
                // File.delete returns false when it fails, and that result is what the listener
                // receives as success.
                boolean deleted = new File(theirs.path).delete();
                if (deleteListener != null) {
                    deleteListener.onItemDeleted(uri, theirs.path, deleted);
                }
            }
        }
    }

    /**
     * Reads a map from the private file of that name.
     *
     * @throws java.io.FileNotFoundException if there is no such file.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // A loaded map has no delete or status listener until one is set.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(
            new BufferedInputStream(context.openFileInput(fileName)))) {
            // The read order, a count and then URI, path and flag for each record, must match
            // save(); a short file ends in an EOFException, which is an IOException.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String uri = in.readUTF();
                // item() gives each record a fresh CacheItem, so status and progress start at
                // READY and 0.
                CacheItem item = map.item(uri);
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
            }
        }
        return map;
    }

    /**
     * Writes the map, the path and downloaded flag of each URI, to the private file of that name.
     */
    void save(Context context, String fileName) throws IOException {
        // The copy fixes the entry set, so the count written always equals the number of records
        // written, even while another thread changes the items.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(
            new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                // writeUTF needs a non-null path; items start with an empty one.
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().downloaded);
            }
        }
    }
}

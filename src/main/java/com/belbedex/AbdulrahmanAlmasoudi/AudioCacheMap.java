package com.belbedex.AbdulrahmanAlmasoudi;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries by episode url, oldest use first. Past its capacity, the least
 * recently used entries that are not pinned are dropped. The cached files live in one folder on
 * external storage; the map itself is saved to a file of the app's own (save, load).
 */
public class AudioCacheMap {

    /**
     * With capacity 0, trim keeps only pinned entries in this map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told when the map deleted a cached file. */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    private final int maxSize;
    /**
     * Access order (third argument true): every get or put moves an entry to the end, so iteration
     * runs from least to most recently used, and trim relies on this.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    private FileDeleteListener fileDeleteListener;
    private AudioCacheController.StatusListener statusListener;

    public AudioCacheMap(int maxSize, FileDeleteListener fileDeleteListener) {
        this.maxSize = maxSize;
        this.fileDeleteListener = fileDeleteListener;
    }

    public void setFileDeleteListener(FileDeleteListener listener) {
        fileDeleteListener = listener;
    }

    public void setStatusListener(AudioCacheController.StatusListener listener) {
        statusListener = listener;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /** A file path in the cache folder for the url's download, unique to the url. */
    public String makeDownloadPath(String key) {
        // Takes the last path segment without its query; for example, .../a/ep1.mp3?x=1 gives
        // ep1.mp3.
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // The whole url's hash, in hex, is put in front, so urls that end in the same name get
        // different files: <hex hash>_ep1.mp3.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /** Records where the url's download goes; only the name is kept, the folder is the cache's. */
    public synchronized void setDownloadPath(String key, String path) {
        // Creates the entry if it is missing, which can trim older ones.
        entry(key).fileName = new File(path).getName();
    }

    public synchronized String getDownloadPath(String key) {
        CacheItem item = items.get(key);
        // Gives the empty string, not null, when no download path was ever set.
        return (item != null && item.fileName != null) ? getFilePath(key) : "";
    }

    /** The path of the url's cached file; a name that is no entry's url is taken as a file name. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Without a recorded name, the key itself is used as the file name inside the cache
        // folder.
        String name = (item != null && item.fileName != null) ? item.fileName : key;
        return new File(getDirectory(), name).getPath();
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Cached means pinned, not merely present; trimming never drops pinned entries.
        return item != null && item.pinned;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // Never null; a missing key gives CacheItem.empty() and does not create an entry, so no
        // trim happens.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key) {
        // This get counts as a use and moves the entry to the most recently used end.
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.State.NONE;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 means no saved position.
        return (item != null) ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Each step takes the lock on its own, so another thread can act between the two.
     */
    public void setProgressAndState(String key, int progress, CacheItem.State state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public void setState(String key, CacheItem.State state) {
        boolean changed;
        // Only the change is made under the lock; the listener below is called outside it, so it
        // can call back into this map.
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.state != state;
            item.state = state;
        }
        // Only real changes are reported; setting the same state again tells no one.
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setPinned(String key, boolean pinned) {
        entry(key).pinned = pinned;
    }

    /** Adds other's entries; where both have one, a kept file or saved progress is not lost. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Both maps stay locked for the whole merge, this one first.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if (mine == null) {
                    // The item object is shared with other, not copied.
                    items.put(entry.getKey(), theirs);
                } else {
                    // A pinned entry wins: its file name and state replace an unpinned one's. When
                    // both are pinned, this map's entry is kept.
                    if (!mine.pinned && theirs.pinned) {
                        mine.pinned = true;
                        mine.fileName = theirs.fileName;
                        mine.state = theirs.state;
                    }
                    // Progress comes from other only where this map has none (below 0).
                    if (mine.progress < 0) {
                        mine.progress = theirs.progress;
                    }
                }
            }
        }
        // Merging can go past capacity; trimming runs once, after all entries are added.
        trim();
    }

    /** Writes every entry to file, least recently used first. */
    public synchronized void save(File file) throws IOException {
        // Format: the count, then for each entry its url, state name, file name, pinned flag and
        // progress.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(items.size());
            // Written oldest use first, so load rebuilds the same recency order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                // writeUTF takes no null, so a missing name is written as empty, and load turns
                // that back into null.
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        }
    }

    /** Adds the entries that save wrote to file, in their order. */
    public synchronized void load(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Entries are added to what the map already holds; a loaded url replaces an existing
            // entry with the same url.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // turned into an IOException below.
                item.state = CacheItem.State.valueOf(in.readUTF());
                String fileName = in.readUTF();
                item.fileName = fileName.isEmpty() ? null : fileName;
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            // A truncated file fails earlier with EOFException, which is already an IOException.
            throw new IOException("Not a saved cache: " + file, e);
        }
        // Anything past capacity is dropped after loading, oldest use first.
        trim();
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        // Every setter creates a missing entry, so any setter can trim.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new entry is last in use order, so trim drops older unpinned entries before it.
            trim();
        }
        return item;
    }

    /** Drops the least recently used unpinned entries past the capacity, and their files. */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Stops once within capacity. When only pinned entries are left, the loop ends with the
        // iterator, so pinned entries can keep the map above capacity.
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().pinned) {
                // Removed through the iterator; removing through the map while iterating would
                // throw ConcurrentModificationException.
                iterator.remove();
                if (entry.getValue().fileName != null) {
                    File file = new File(getDirectory(), entry.getValue().fileName);
                    // The file is deleted only when a delete listener is set; without one it stays
                    // on disk.
                    if (file.exists() && fileDeleteListener != null) {
                        fileDeleteListener.onFileDeleted(entry.getKey(), file.getPath(), file.delete());
                    }
                }
            }
        }
    }
}

package com.ixlerel.dev2092.app97370;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of one cache file, by url. A url's downloaded file lives in the cache directory
 * unless a path is set for it. It is used from the main thread and from workers at once, so every
 * access holds the map's lock, and the listeners are called without it.
 * When more than cacheSize files are cached, the oldest cached files are deleted and
 * deleteListener is told of each.
 */
public class AudioCacheMap {

    public interface CacheListener {
        void onDeleted(String url, String filePath, boolean success);
    }

    /** A map that stands for no map; it is compared by reference. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final int FILE_VERSION = 1;

    /** Set by AudioCacheService, which has a Context; every map shares it. */
    private static volatile String cacheDirectory = "";

    private final int cacheSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    volatile CacheListener deleteListener;
    volatile StatusListener statusListener;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int cacheSize, CacheListener deleteListener) {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
    }

    static void setCacheDirectory(File directory) {
        cacheDirectory = directory.getAbsolutePath();
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /** Must be called holding the lock. */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (null == item) {
            item = new CacheItem();
            item.fileName = createFilePath(url);
            items.put(url, item);
        }
        return item;
    }

    private static String createFilePath(String url) {
        final String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(cacheDirectory, name).getAbsolutePath();
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /** A copy of the url's record, or a blank one. */
    public synchronized CacheItem getCacheItem(String url) {
        final CacheItem item = items.get(url);
        return null == item ? CacheItem.empty() : item.copy();
    }

    public synchronized boolean isCached(String url) {
        final CacheItem item = items.get(url);
        return null != item && item.cached;
    }

    public synchronized CacheItem.CacheState getItemState(String url) {
        final CacheItem item = items.get(url);
        return null == item ? CacheItem.CacheState.NONE : item.state;
    }

    /** The url's file path: the one set, or where it goes in the cache directory. */
    public synchronized String getFilePath(String url) {
        final CacheItem item = items.get(url);
        return null == item ? createFilePath(url) : item.fileName;
    }

    public synchronized void setPath(String url, String path) {
        itemFor(url).fileName = path;
    }

    public String createTempPath(String url) {
        return getFilePath(url) + ".part";
    }

    public synchronized String getTempPath(String url) {
        final CacheItem item = items.get(url);
        return null == item ? "" : item.tempPath;
    }

    public synchronized void setTempPath(String url, String tempPath) {
        itemFor(url).tempPath = tempPath;
    }

    public synchronized void setItemSize(String url, int sizeInBytes) {
        itemFor(url).size = sizeInBytes;
    }

    public void setItemSizeAndState(String url, int sizeInBytes, CacheItem.CacheState state) {
        setItemSize(url, sizeInBytes);
        setItemState(url, state);
    }

    public void setItemState(String url, CacheItem.CacheState state) {
        synchronized (this) {
            final CacheItem item = itemFor(url);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        final StatusListener listener = statusListener;
        if (null != listener) {
            listener.onStatusChanged(url, state);
        }
    }

    /** Marks the url's file cached or not. A newly cached file may push the oldest ones out. */
    public void setItemFlag(String url, boolean flag) {
        final List<String> evicted = new ArrayList<>();
        synchronized (this) {
            final CacheItem item = itemFor(url);
            if (flag && !item.cached) {
                // the newest cached file goes last, so the oldest are found first
                items.remove(url);
                items.put(url, item);
            }
            item.cached = flag;
            int cachedCount = 0;
            for (CacheItem each : items.values()) {
                if (each.cached) {
                    cachedCount++;
                }
            }
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (cachedCount <= cacheSize) {
                    break;
                }
                if (entry.getValue().cached && !entry.getKey().equals(url)) {
                    evicted.add(entry.getKey());
                    cachedCount--;
                }
            }
        }
        for (String evictedUrl : evicted) {
            final String path = getFilePath(evictedUrl);
            final boolean deleted = new File(path).delete();
            if (deleted) {
                setItemFlag(evictedUrl, false);
                setItemState(evictedUrl, CacheItem.CacheState.READY);
            }
            final CacheListener listener = deleteListener;
            if (null != listener) {
                listener.onDeleted(evictedUrl, path, deleted);
            }
        }
    }

    /** Takes copies of all of other's records; other's record wins for a url both hold. */
    public void mergeFrom(AudioCacheMap other) {
        if (null == other || other == this) {
            return;
        }
        final Map<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            items.putAll(copies);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        final Map<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), entry.getValue().copy());
        }
        return copies;
    }

    /**
     * Writes the records to the app-private file filename. The file is first written beside it
     * and then renamed, so a cancelled or failed save leaves the old file as it was.
     */
    public void save(Context context, String filename, DownloadTask task) throws IOException {
        final Map<String, CacheItem> copies = copyItems();
        final File file = context.getFileStreamPath(filename);
        final File partFile = context.getFileStreamPath(filename + ".part");
        boolean written = false;
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(partFile.getName(), Context.MODE_PRIVATE)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(copies.size());
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                if (task.isCancelled()) {
                    break;
                }
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeUTF(item.fileName);
                out.writeUTF(item.tempPath);
                out.writeInt(item.size);
            }
            written = !task.isCancelled();
        } finally {
            if (!written) {
                partFile.delete();
            }
        }
        if (!written) {
            return;
        }
        if (!partFile.renameTo(file)) {
            partFile.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Adds the records of the app-private file filename, unless cancelled first. A missing file
     * throws FileNotFoundException.
     */
    public void load(Context context, String filename, DownloadTask task) throws IOException {
        final Map<String, CacheItem> loaded = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version: " + filename);
            }
            for (int count = in.readInt(); count > 0; count--) {
                if (task.isCancelled()) {
                    return;
                }
                final String url = in.readUTF();
                final CacheItem item = new CacheItem();
                try {
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache file: " + filename, e);
                }
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.tempPath = in.readUTF();
                item.size = in.readInt();
                loaded.put(url, item);
            }
        }
        if (task.isCancelled()) {
            return;
        }
        synchronized (this) {
            items.putAll(loaded);
        }
    }
}

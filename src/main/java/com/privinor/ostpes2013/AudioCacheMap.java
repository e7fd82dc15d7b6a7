/*
 * Keeps the cache state per file name in a HashMap and implements CacheApi over it. Setters create
 * an item on first use, while getters answer unknown names from a fresh empty CacheItem and leave
 * the map unchanged. Only setStatus reports to the listener. The map travels in two forms whose
 * writers and readers must stay in step: writeTo and readFrom for the file of AudioCacheSaver and
 * AudioCacheLoader, and writeToParcel and CREATOR for intents. Both carry the cache path and then
 * the items, so a copy that is read back starts with no listener.
 */
package com.privinor.ostpes2013;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.privinor.ostpes2013.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

/**
 * The audio cache as a map of file names (URLs) to their items. A Parcel and the file of
 * AudioCacheSaver carry the cache path and the items, not the listener.
 */
public class AudioCacheMap implements CacheApi, Parcelable {
    /**
     * Made once when the class loads, so its cache path comes from Environment at that moment.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items;
    private final String cachePath;
    /**
     * Neither writeTo nor writeToParcel writes this field. While it is null, status changes reach
     * no one.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        // The app's own folder on external storage, which it may write to without a permission.
        this(new File(Environment.getExternalStorageDirectory(), "Android/data/com.privinor.ostpes2013/cache/audio").getPath(),
            new HashMap<String, CacheItem>());
    }

    private AudioCacheMap(final String cachePath, final HashMap<String, CacheItem> items) {
        this.cachePath = cachePath;
        this.items = items;
    }

    /** Writes the map in the form that readFrom reads. */
    final void writeTo(final ObjectOutputStream out) throws IOException {
        // The path must come first, because readFrom reads the UTF string before the object.
        out.writeUTF(cachePath);
        out.writeObject(items);
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap readFrom(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Only the HashMap cast is checked at run time. A stream holding another object type
        // throws ClassCastException here, which AudioCacheLoader catches.
        return new AudioCacheMap(in.readUTF(), (HashMap<String, CacheItem>) in.readObject());
    }

    /** The item of a name, created when the map has none yet. */
    private CacheItem item(final String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public final CacheItem getItem(final String fileName) {
        // An unknown name gets a new empty item on each call, so writing to the returned item
        // never reaches the map. For example, getItem("b").progress = 5 still leaves contains("b")
        // false.
        return contains(fileName) ? items.get(fileName) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cachePath;
    }

    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(final String fileName, final int progress) {
        item(fileName).progress = progress;
    }

    @Override
    public final void setProgressAndStatus(final String fileName, final int progress, final CacheItemStatus status) {
        // Progress is stored before the status, so a listener that is told of the status already
        // sees the new progress.
        setProgress(fileName, progress);
        setStatus(fileName, status);
    }

    @Override
    public final void setStatus(final String fileName, final CacheItemStatus status) {
        item(fileName).status = status;
        // The listener runs on the caller's thread, after the item already holds the new status.
        if (listener != null) listener.onStatusChanged(fileName, status);
    }

    @Override
    public final void setLocalPath(final String fileName, final String localPath) {
        item(fileName).localPath = localPath;
    }

    @Override
    public final void setFlag(final String fileName, final boolean flag) {
        item(fileName).flag = flag;
    }

    @Override
    public final boolean contains(final String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public final boolean isCached(final String fileName) {
        // An unknown name is not cached, and checking it creates no item.
        return contains(fileName) && items.get(fileName).flag;
    }

    @Override
    public final CacheItemStatus getStatus(final String fileName) {
        // Goes through getItem, so an unknown name reads as NONE without being added.
        return getItem(fileName).status;
    }

    @Override
    public final String getLocalPath(final String fileName) {
        return getItem(fileName).localPath;
    }

    @Override
    public final String getErrorMessage(final String fileName) {
        return getItem(fileName).errorMessage;
    }

    @Override
    public final String generatePath(final String fileName) {
        // A name-based UUID: the same name always gets the same file, and other names other files.
        return new File(cachePath, UUID.nameUUIDFromBytes(fileName.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(cachePath);
        // The HashMap and its CacheItems go as one Serializable, which needs CacheItem to stay
        // Serializable.
        dest.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(final Parcel source) {
            // Reads in the same order that writeToParcel wrote: the path, then the items.
            return new AudioCacheMap(source.readString(), (HashMap<String, CacheItem>) source.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}

/*
 * Runs an Android service that keeps a map of audio cache entries keyed by file name and exposes
 * it through CacheApi, with every read or write passing to the map only while it exists.
 * Downloads, saves and loads of that map are handed to separate services by intent, and three
 * inner receivers take their result broadcasts, update entry status and rebroadcast under this
 * service's own actions. Every status change on the map becomes a STATUS_CHANGE broadcast and
 * reaches the one bound listener. The saving, loading and pending-load fields make a load
 * requested during a save wait until that save ends.
 */
package com.privinor.ostpes2013;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.privinor.ostpes2013.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheApi {

    /**
     * Replaced whole when a load finishes and set to null in onDestroy, which is why every
     * delegating method checks it for null first.
     */
    CacheApi cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Single client listener; it gets each status change after the STATUS_CHANGE broadcast has
     * gone out, and setListener overwrites any earlier one.
     */
    private CacheListener callback;
    private boolean saving, loading;
    /**
     * Hold the name of the save or load in flight; result broadcasts count only when their name
     * matches, and a repeat request for the same name is dropped.
     */
    private String savingFileName, loadingFileName;
    /**
     * Name of a load that must wait for the current save; the saver receiver starts it only when
     * its length is above zero.
     */
    String pendingLoadFileName = "";
    /**
     * Set only by a completed load and saved again in onDestroy; until a load completes, saveCache
     * rejects its empty name and nothing is written.
     */
    String lastLoadedFileName = "";

    @Override
    public final CacheItem getItem(final String fileName) {
        // Like the other CacheApi methods here, returns a fixed fallback (empty item, empty
        // string, false or NONE) instead of failing once onDestroy has cleared the cache.
        return (cache != null) ? cache.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return (cache != null) ? cache.getCachePath() : "";
    }

    @Override
    public final void setListener(final CacheListener listener) {
        callback = listener;
    }

    @Override
    public final void setProgress(final String fileName, final int progress) {
        if (cache != null) cache.setProgress(fileName, progress);
    }

    @Override
    public final void setProgressAndStatus(final String fileName, final int progress, final CacheItemStatus status) {
        if (cache != null) cache.setProgressAndStatus(fileName, progress, status);
    }

    @Override
    public final void setStatus(final String fileName, final CacheItemStatus status) {
        if (cache != null) cache.setStatus(fileName, status);
    }

    @Override
    public final void setLocalPath(final String fileName, final String localPath) {
        if (cache != null) cache.setLocalPath(fileName, localPath);
    }

    @Override
    public final void setFlag(final String fileName, final boolean flag) {
        if (cache != null) cache.setFlag(fileName, flag);
    }

    /**
     * Returns false for a null or empty name, a missing cache or no network; true means the file
     * was served from cache or a download was started. Example: forceDownload false, entry cached,
     * file present gives READY plus ALREADY_IN_CACHE and no network check; the same entry with its
     * file gone from disk falls through to a new download.
     */
    public final boolean download(final String fileName, final boolean forceDownload, final boolean autoplay) {
        if (cache == null || fileName == null || fileName.length() <= 0) return false;
        if (!forceDownload && cache.isCached(fileName)) {
            final String localPath = cache.getLocalPath(fileName);
            // An entry can outlive its file on disk, so the file is checked before the cached path
            // is reported.
            if (new File(localPath).exists()) {
                cache.setStatus(fileName, CacheItemStatus.READY);

                Intent brintent = new Intent();
                brintent.setAction("com.privinor.ostpes2013.AudioCache.broadcast.ALREADY_IN_CACHE");
                brintent.addCategory(Intent.CATEGORY_DEFAULT);
                brintent.putExtra("com.privinor.ostpes2013.extra.FROM_URI", fileName);
                brintent.putExtra("com.privinor.ostpes2013.extra.TO_PATH", localPath);
                brintent.putExtra("com.privinor.ostpes2013.extra.AUTOPLAY", autoplay);
                sendBroadcast(brintent);
                return true;
            }
        }
        // Placed after the cache branch so already cached files are still served while offline.
        if (!NetworkUtil.isOnline()) return false;
        cache.setStatus(fileName, CacheItemStatus.QUEUED);
        // Makes sure the cache directory exists before the downloader writes into it; the result
        // is ignored, and an existing directory is fine.
        new File(cache.getCachePath()).mkdirs();
        // A new path is stored on the entry before the intent is built, and the intent reads it
        // back from the cache.
        final String localPath = cache.generatePath(fileName);
        cache.setLocalPath(fileName, localPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.privinor.ostpes2013.extra.FROM_URI", fileName);
        intent.putExtra("com.privinor.ostpes2013.extra.TO_PATH", cache.getLocalPath(fileName));
        intent.putExtra("com.privinor.ostpes2013.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.privinor.ostpes2013.extra.AUTOPLAY", autoplay);
        // The downloader is always told not to overwrite; forceDownload only skips the cache
        // shortcut above.
        intent.putExtra("com.privinor.ostpes2013.extra.OVERWRITE", false);
        ArrayList<String> list = new ArrayList<String>();
        list.add("text/html");
        intent.putStringArrayListExtra("com.privinor.ostpes2013.extra.UNACCEPTABLE_MIME_TYPES", list);
        startService(intent);
        return true;
    }

    /**
     * Generic error with an empty FILE extra and no message, used when the failing source gave no
     * text.
     */
    final void broadcastError() {
        Intent brintent = new Intent();
        brintent.setAction("com.privinor.ostpes2013.AudioCache.broadcast.ERROR");
        brintent.addCategory(Intent.CATEGORY_DEFAULT);
        brintent.putExtra("com.privinor.ostpes2013.extra.FILE", "");
        sendBroadcast(brintent);
    }

    /**
     * Sends the status as its enum name, so a receiver can map it back with valueOf.
     */
    final void broadcastStatus(final String fileName, final CacheItemStatus status) {
        Intent brintent = new Intent();
        brintent.setAction("com.privinor.ostpes2013.AudioCache.broadcast.STATUS_CHANGE");
        brintent.addCategory(Intent.CATEGORY_DEFAULT);
        brintent.putExtra("com.privinor.ostpes2013.extra.STATUS", status.name());
        brintent.putExtra("com.privinor.ostpes2013.extra.FILE", fileName);
        sendBroadcast(brintent);
    }

    @Override
    public final boolean contains(final String fileName) {
        return (cache != null) ? cache.contains(fileName) : false;
    }

    @Override
    public final boolean isCached(final String fileName) {
        return (cache != null) ? cache.isCached(fileName) : false;
    }

    @Override
    public final CacheItemStatus getStatus(final String fileName) {
        return (cache != null) ? cache.getStatus(fileName) : CacheItemStatus.NONE;
    }

    @Override
    public final String getLocalPath(final String fileName) {
        return (cache != null) ? cache.getLocalPath(fileName) : "";
    }

    @Override
    public final String getErrorMessage(final String fileName) {
        return (cache != null) ? cache.getErrorMessage(fileName) : "";
    }

    @Override
    public final String generatePath(final String fileName) {
        return (cache != null) ? cache.generatePath(fileName) : "";
    }

    /**
     * Only a repeat of the save already in flight is dropped; a save under another name still
     * starts and takes over savingFileName, so the earlier save's result no longer matches in the
     * saver receiver. The cast requires the cache to be an AudioCacheMap, which holds for every
     * value this class assigns.
     */
    final void saveCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null
            || fileName.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.privinor.ostpes2013.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.privinor.ostpes2013.extra.FILENAME", fileName);
        saving = true;
        savingFileName = fileName;
        startService(intent);
    }

    /**
     * Mirrors saveCache but passes only the name; the loaded map comes back in the LOADED
     * broadcast. Starting the pending name here clears it so it is not loaded twice.
     */
    final void loadCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null
            || fileName.equals(loadingFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.privinor.ostpes2013.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
    }

    /**
     * Returns false for a null or empty name, a missing cache, no network, or an entry not cached;
     * otherwise true, even though the actual delete finishes later on FileDeleteTask and reports
     * by broadcast.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if (cache == null || fileName == null || fileName.length() <= 0 || !NetworkUtil.isOnline() || !cache.isCached(fileName)) return false;
        final String localPath = cache.getLocalPath(fileName);
        if (localPath == null || localPath.length() <= 0) return true; // file got no saved copy.
        else {
            if (new File(localPath).exists()) {
                // The callback runs after this method has returned, possibly after onDestroy, so
                // it cannot rely on the cache still being there.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            // After a successful delete the flag is cleared and the item is reset
                            // to READY, unless onDestroy has already dropped the cache.
                            if (cache != null) {
                                cache.setFlag(fileName, false);
                                cache.setStatus(fileName, CacheItemStatus.READY);
                            }
                            Intent brintent = new Intent();
                            brintent.setAction("com.privinor.ostpes2013.AudioCache.broadcast.DELETED");
                            brintent.addCategory(Intent.CATEGORY_DEFAULT);
                            brintent.putExtra("com.privinor.ostpes2013.extra.FROM_URI", fileName);
                            brintent.putExtra("com.privinor.ostpes2013.extra.TO_PATH", localPath);
                            sendBroadcast(brintent);
                        } else {
                            // Formats the localized message with the path that could not be
                            // removed.
                            String message = getString(R.string.unable_to_delete_file, localPath);
                            Intent brintent = new Intent();
                            brintent.setAction("com.privinor.ostpes2013.AudioCache.broadcast.ERROR");
                            brintent.addCategory(Intent.CATEGORY_DEFAULT);
                            brintent.putExtra("com.privinor.ostpes2013.extra.ERROR_MESSAGE", message);
                            brintent.putExtra("com.privinor.ostpes2013.extra.FILE", fileName);
                            sendBroadcast(brintent);
                        }
                    }
                }).execute(localPath);
            } else {
                // No file on disk: the entry is reset at once and, unlike the async path, no
                // DELETED broadcast is sent.
                cache.setFlag(fileName, false);
                cache.setStatus(fileName, CacheItemStatus.READY);
            }
        }
        return true;
    }

    /**
     * Uses the FILENAME extra, not FROM_URI, so listeners read cancel events by a different key
     * than download events.
     */
    final void broadcastCancelled(final String fileName) {
        Intent brintent = new Intent();
        brintent.setAction("com.privinor.ostpes2013.AudioCache.broadcast.CANCELLED");
        brintent.addCategory(Intent.CATEGORY_DEFAULT);
        brintent.putExtra("com.privinor.ostpes2013.extra.FILENAME", fileName);
        sendBroadcast(brintent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a binder built around this service so they can call its public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // A fresh map is made when onDestroy left null or the cache holds the EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Ties the map's status changes to the broadcast and client listener; any map that
        // replaces this one must get the same listener, as the loader receiver does.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheItemStatus status) {
                broadcastStatus(fileName, status);
                if (callback != null) callback.onStatusChanged(fileName, status);
            }
        });

        // Each receiver is registered only when its field is null, and onDestroy nulls the field
        // after unregistering, so one instance is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.ostpes2013.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.privinor.ostpes2013.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.privinor.ostpes2013.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.privinor.ostpes2013.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerInternalReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.ostpes2013.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.privinor.ostpes2013.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.privinor.ostpes2013.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerInternalReceiver(saverReceiver, filter);
                // Registration starts with no save in flight, so the first saveCache request is
                // not dropped by a stale name.
                saving = false; savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.ostpes2013.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.privinor.ostpes2013.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.privinor.ostpes2013.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, filter);
                loading = false; loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) on, registers with RECEIVER_NOT_EXPORTED so broadcasts from other
     * apps do not reach these receivers; older versions take no such flag.
     */
    private Intent registerInternalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return registerReceiver(receiver, filter);
    }

    /**
     * Receivers are unregistered and the saving fields cleared first, so the final save below
     * cannot be dropped as a duplicate; its result goes to no receiver of this instance. The save
     * must run before cache is nulled, since saveCache does nothing without a cache.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null; saving = false; savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null; loading = false; loadingFileName = "";
        }

        // persist the last loaded cache before shutting down
        saveCache(lastLoadedFileName);

        // Detaches the listener so the old map stops calling back into this service.
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START and SET_ITEM do nothing here, and an unknown action
        // falls through to the return.
        final String action = intent.getAction();
        if (action.equals("com.privinor.ostpes2013.AudioCache.action.START")) {
        } else if (action.equals("com.privinor.ostpes2013.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.privinor.ostpes2013.extra.FILENAME");
            // A missing or empty name falls back to the default cache file, the same one
            // LOAD_CACHE uses.
            if (fileName == null || fileName.length() == 0) fileName = "com.privinor.ostpes2013_cache.dat";
            saveCache(fileName);
        } else if (action.equals("com.privinor.ostpes2013.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.privinor.ostpes2013.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) fileName = "com.privinor.ostpes2013_cache.dat";
            // A load asked for during a save waits until the saver receiver starts it.
            if (saving) pendingLoadFileName = fileName;
            else loadCache(fileName);
        } else if (action.equals("com.privinor.ostpes2013.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.privinor.ostpes2013.AudioCache.action.DOWNLOAD")) {
            final String fileName = intent.getStringExtra("com.privinor.ostpes2013.extra.FROM_URI");
            // The OVERWRITE extra becomes forceDownload, which skips the cache shortcut in
            // download.
            final boolean forceDownload = intent.getBooleanExtra("com.privinor.ostpes2013.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.privinor.ostpes2013.extra.AUTOPLAY", false);
            download(fileName, forceDownload, autoplay);
        } else if (action.equals("com.privinor.ostpes2013.AudioCache.action.DELETE")) {
            final String fileName = intent.getStringExtra("com.privinor.ostpes2013.extra.FROM_URI");
            deleteCachedFile(fileName);
        }

        // The system does not recreate the service after killing it; a new start command is
        // needed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true; // have onRebind() called when clients bind again
    }

    /**
     * Turns FileDownloader broadcasts into entry status changes and AudioCache broadcasts,
     * ignoring names the cache does not contain.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction(); // Get broadcasted Intent's action.

            if ("com.privinor.ostpes2013.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.ostpes2013.extra.FROM_URI");
                // Ignores broadcasts for names that are empty or not in the cache, such as
                // downloads started before a load replaced the map.
                if (fileName == null || fileName.length() <= 0 || !cache.contains(fileName)) return;
                final String localPath = intent.getStringExtra("com.privinor.ostpes2013.extra.TO_PATH");
                cache.setStatus(fileName, CacheItemStatus.DOWNLOADING);
                final Intent brintent = new Intent();
                brintent.setAction("com.privinor.ostpes2013.AudioCache.broadcast.DOWNLOADING");
                brintent.addCategory(Intent.CATEGORY_DEFAULT);
                brintent.putExtra("com.privinor.ostpes2013.extra.FROM_URI", fileName);
                brintent.putExtra("com.privinor.ostpes2013.extra.TO_PATH", localPath);
                sendBroadcast(brintent);
            }

            if ("com.privinor.ostpes2013.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.ostpes2013.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0 || !cache.contains(fileName)) return;
                final String localPath = intent.getStringExtra("com.privinor.ostpes2013.extra.TO_PATH");
                // The flag is set on each completed download and cleared by deleteCachedFile,
                // before the status moves to DOWNLOADED.
                cache.setFlag(fileName, true);
                cache.setStatus(fileName, CacheItemStatus.DOWNLOADED);
                final boolean autoplay = intent.getBooleanExtra("com.privinor.ostpes2013.extra.AUTOPLAY", false);
                final Intent brintent = new Intent();
                brintent.setAction("com.privinor.ostpes2013.AudioCache.broadcast.DOWNLOADED");
                brintent.addCategory(Intent.CATEGORY_DEFAULT);
                brintent.putExtra("com.privinor.ostpes2013.extra.FROM_URI", fileName);
                brintent.putExtra("com.privinor.ostpes2013.extra.TO_PATH", localPath);
                brintent.putExtra("com.privinor.ostpes2013.extra.AUTOPLAY", autoplay);
                sendBroadcast(brintent);
            } else if ("com.privinor.ostpes2013.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.ostpes2013.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0 || !cache.contains(fileName)) return;
                cache.setStatus(fileName, CacheItemStatus.CANCELLED);
            } else if ("com.privinor.ostpes2013.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.ostpes2013.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0 || !cache.contains(fileName)) return;
                cache.setStatus(fileName, CacheItemStatus.ERROR);
                // Passes the downloader's message on when there is one; otherwise sends the
                // generic error.
                String message = intent.getStringExtra("com.privinor.ostpes2013.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    final Intent brintent = new Intent();
                    brintent.setAction("com.privinor.ostpes2013.AudioCache.broadcast.ERROR");
                    brintent.addCategory(Intent.CATEGORY_DEFAULT);
                    brintent.putExtra("com.privinor.ostpes2013.extra.ERROR_MESSAGE", message);
                    brintent.putExtra("com.privinor.ostpes2013.extra.FILE", fileName);
                    sendBroadcast(brintent);
                } else broadcastError();
            }
        }
    }

    /**
     * Ends the save in flight on SAVED, CANCELLED or ERROR alike, and in each case then starts any
     * load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.privinor.ostpes2013.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.privinor.ostpes2013.extra.FILENAME");
                // Only the result for the current save counts; results for an older save that
                // another name has replaced are dropped.
                if (file != null && file.equals(savingFileName)) {
                    Intent brintent = new Intent();
                    brintent.setAction("com.privinor.ostpes2013.AudioCache.broadcast.SAVED");
                    brintent.addCategory(Intent.CATEGORY_DEFAULT);
                    brintent.putExtra("com.privinor.ostpes2013.extra.FILENAME", file);
                    sendBroadcast(brintent);

                    saving = false;
                    savingFileName = "";
                    // saving is cleared first so a LOAD_CACHE arriving later starts at once
                    // instead of being parked again.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.privinor.ostpes2013.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.privinor.ostpes2013.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    broadcastCancelled(file);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.privinor.ostpes2013.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.privinor.ostpes2013.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results; only LOADED changes data, while CANCELLED and ERROR just report and
     * clear the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.privinor.ostpes2013.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.privinor.ostpes2013.extra.FILENAME");
                if (file != null && file.equals(loadingFileName)) {
                    lastLoadedFileName = file;
                    // The loaded map replaces the current one whole, so entries held only in
                    // memory before are dropped; its name is kept for the save in onDestroy.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.privinor.ostpes2013.extra.AUDIO_CACHE");
                    if (file.equals(pendingLoadFileName)) pendingLoadFileName = "";

                    // The new map needs the same listener as in onCreate, or its status changes
                    // would no longer reach broadcasts or the client listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String fileName, CacheItemStatus status) {
                            broadcastStatus(fileName, status);
                            if (callback != null) callback.onStatusChanged(fileName, status);
                        }
                    });

                    Intent brintent = new Intent();
                    brintent.setAction("com.privinor.ostpes2013.AudioCache.broadcast.LOADED");
                    brintent.addCategory(Intent.CATEGORY_DEFAULT);
                    brintent.putExtra("com.privinor.ostpes2013.extra.FILENAME", file);
                    sendBroadcast(brintent);

                    // Loading state is cleared only after LOADED has been sent, so a repeat
                    // request for the same name stays blocked until then.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.privinor.ostpes2013.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.privinor.ostpes2013.extra.FILENAME");
                if (file != null && file.equals(loadingFileName)) {
                    broadcastCancelled(file);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.privinor.ostpes2013.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.privinor.ostpes2013.extra.FILENAME");
                // As with saves, only the load in flight is ended; a result for any other name is
                // ignored.
                if (file != null && file.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

}

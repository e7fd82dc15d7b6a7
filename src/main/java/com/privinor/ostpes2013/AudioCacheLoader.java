/*
 * Runs on the IntentService worker thread. It opens the app-private file named by the FILENAME
 * extra, reads an AudioCacheMap from it with readFrom, and broadcasts LOADED with the map, ERROR
 * when nothing could be read, or CANCELLED once the service has been destroyed. Every broadcast
 * carries the FILENAME back, so a receiver can match the reply to its request.
 */
package com.privinor.ostpes2013;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the audio cache map that AudioCacheSaver wrote, in the background, and broadcasts it.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fileName = intent.getStringExtra("com.privinor.ostpes2013.extra.FILENAME");
        AudioCacheMap cache = null;
        // A missing file makes openFileInput throw FileNotFoundException, an IOException, so that
        // case ends as ERROR. A file holding some other object type fails with the
        // ClassCastException that is caught here.
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            cache = AudioCacheMap.readFrom(in);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
        }

        Intent brintent = new Intent();
        // A map read after the service was destroyed is dropped.
        brintent.setAction("com.privinor.ostpes2013.AudioCacheLoader.broadcast."
            + (destroyed ? "CANCELLED" : (cache == null ? "ERROR" : "LOADED")));
        brintent.addCategory(Intent.CATEGORY_DEFAULT);
        brintent.putExtra("com.privinor.ostpes2013.extra.FILENAME", fileName);
        if (cache != null && !destroyed) brintent.putExtra("com.privinor.ostpes2013.extra.AUDIO_CACHE", cache);
        sendBroadcast(brintent);
    }
}

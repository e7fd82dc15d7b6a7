/*
 * Runs on the IntentService worker thread. It takes the AudioCacheMap from the AUDIO_CACHE extra,
 * writes it with writeTo into the app-private file named by FILENAME, and broadcasts SAVED, ERROR
 * or CANCELLED with that name. MODE_PRIVATE opens the file without appending, so an earlier save
 * is replaced.
 */
package com.privinor.ostpes2013;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the audio cache map to an app-private file in the background and broadcasts how it went.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final AudioCacheMap cache = intent.getParcelableExtra("com.privinor.ostpes2013.extra.AUDIO_CACHE");
        final String fileName = intent.getStringExtra("com.privinor.ostpes2013.extra.FILENAME");
        String result = "SAVED";
        // Once the write has begun it is finished, so that no half-written file is left behind.
        if (destroyed) result = "CANCELLED";
        else {
            // The try-with-resources closes the stream before the catch runs, so a failure while
            // opening, writing or flushing on close all end as ERROR.
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                cache.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
                // Removes whatever part was written, so a later load finds no file at all instead
                // of a broken one.
                deleteFile(fileName);
                result = "ERROR";
            }
        }

        Intent brintent = new Intent();
        brintent.setAction("com.privinor.ostpes2013.AudioCacheSaver.broadcast." + result);
        brintent.addCategory(Intent.CATEGORY_DEFAULT);
        brintent.putExtra("com.privinor.ostpes2013.extra.FILENAME", fileName);
        sendBroadcast(brintent);
    }
}

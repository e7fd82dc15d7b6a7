/*
 * Records broadcasts so tests can wait on them: the constructor registers the recorder for the
 * given actions in the default category, onReceive stores every intent, and await pumps the
 * Robolectric main looper until a matching intent is present. The received list is touched only on
 * the test thread, since the main looper is idled from await.
 */
package com.privinor.ostpes2013;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the broadcasts of the given actions, as another component of the app would.
 */
final class BroadcastRecorder extends BroadcastReceiver {
    private final List<Intent> received = new ArrayList<Intent>();

    BroadcastRecorder(final Context context, final String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Not exported, so only broadcasts sent from within the app reach the recorder.
        context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper until a broadcast of the action arrives, and takes it. */
    Intent await(final String action) throws InterruptedException {
        // Tries at most 1000 rounds with a 10 ms pause each, so about ten seconds before failing.
        for (int i = 0; i < 1000; i++) {
            // Idling delivers any broadcast queued on the main looper, which fills the received
            // list through onReceive.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Returning right after the remove means the loop never continues over the
                    // changed list; the intent is taken, so a later await needs a new broadcast.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }
}

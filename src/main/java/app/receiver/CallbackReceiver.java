/*
 * Lets a BroadcastCallback handle broadcasts without subclassing. Only the Intent reaches the
 * callback and the Context is dropped, so a null callback fails on the first broadcast.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands each broadcast it receives to its callback. */
public class CallbackReceiver extends BroadcastReceiver {

    private final BroadcastCallback callback;

    public CallbackReceiver(BroadcastCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onBroadcast(intent);
    }
}

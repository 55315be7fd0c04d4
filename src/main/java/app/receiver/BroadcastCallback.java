/*
 * Receives the Intent of each broadcast passed on to it.
 */
package app.receiver;

import android.content.Intent;

public interface BroadcastCallback {
    void onBroadcast(Intent intent);
}

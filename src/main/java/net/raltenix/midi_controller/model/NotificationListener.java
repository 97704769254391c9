/*
 * Broadcast receiver that logs the "action" string extra of each incoming intent. It then
 * rebroadcasts that same intent only to receivers holding the permission named "test".
 */
package net.raltenix.midi_controller.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Volcano", "Volcano NotificationListener::onReceive()");
        String action = intent.getStringExtra("action");
        Log.d("Volcano", "Volcano NotificationListener::onReceive() action: " + action);
        context.sendBroadcast(intent, "test");
    }
}

/*
 * Receives Wearable messages on /message_path, decodes their bytes as a string with the platform
 * default charset, and rebroadcasts the text within this app under the action "Wearable Message"
 * with the extra "message". Messages on any other path go to the base class.
 */
package com.cyratia.stracks_wear;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class ListenerService extends WearableListenerService {

    /**
     * Must match MainActivity.MESSAGE, the action its message receiver filters on.
     */
    public static final String MESSAGE      = "Wearable Message";
    /**
     * Must match the path MainActivity uses when it sends to nodes.
     */
    public static final String DATA_PATH    = "/message_path";

    void log(String msg) {
        Log.v("ListenerService", msg);
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        if (event.getPath().equals(DATA_PATH)) {
            byte[] data = event.getData();
            String text = new String(data);
            log("Message received");
            log("path = " + event.getPath());
            log("text = " + text);
            Intent broadcast_intent = new Intent();
            broadcast_intent.setAction(MESSAGE);
            // Only this app's receivers get the message text.
            broadcast_intent.setPackage(getPackageName());
            broadcast_intent.putExtra("message", text);
            sendBroadcast(broadcast_intent);
        } else {
            super.onMessageReceived(event);
        }
    }

}

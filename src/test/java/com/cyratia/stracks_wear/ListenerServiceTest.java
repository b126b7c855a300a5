/*
 * Checks that ListenerService turns a message into a broadcast only when its path is
 * /message_path, with the action "Wearable Message", the text in the "message" extra, and the
 * package set to the app's own, so that only this app receives it.
 */
package com.cyratia.stracks_wear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyratia.stubs.ShadowWearable;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListenerServiceTest {

    @Test
    public void rebroadcastsOnlyMessagesOnDataPath() {
        ListenerService service = Robolectric.setupService(ListenerService.class);
        // A message on another path must produce no broadcast at all, which the size of 1 below
        // checks.
        service.onMessageReceived(ShadowWearable.message("/other_path", "ignored"));
        service.onMessageReceived(ShadowWearable.message("/message_path", "STATUS: recording"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("Wearable Message", sent.get(0).getAction());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.get(0).getPackage());
        assertEquals("STATUS: recording", sent.get(0).getStringExtra("message"));
    }
}

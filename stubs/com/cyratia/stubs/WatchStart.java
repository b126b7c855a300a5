/*
 * The start, standing in for Wear OS and Play services on a watch: launches MainActivity under
 * Robolectric as the launcher does, with the stand-in phone connected, lets the main looper run
 * until the splash has finished, hands each phone message of -Dmessages (separated by '|') to
 * ListenerService as Play services does, and prints the text of every visible view and the
 * messages the watch sent to the phone. Run it with: mvn -B test -Dtest=WatchStart -Dmessages=...
 */
package com.cyratia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyratia.stracks_wear.ListenerService;
import com.cyratia.stracks_wear.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WatchStart {

    /** Runs the main looper for about the given time, while the app's threads go on. */
    public static void run(long ms) throws InterruptedException {
        // A watch's main looper runs continuously, but here it moves only in 100 ms steps, each
        // after 100 ms of real sleep, so a time that is not a multiple of 100 rounds up: run(250)
        // moves 300 ms.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Hands a message from the phone to ListenerService, as Play services does on a watch. */
    public static void phoneSays(String text) {
        Robolectric.setupService(ListenerService.class).onMessageReceived(ShadowWearable.message("/message_path", text));
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    /** Starts MainActivity as the launcher does, with the stand-in phone's record cleared. */
    public static ActivityController<MainActivity> launch() {
        ShadowWearable.sent.clear();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        run(5000);
        for (String message : System.getProperty("messages", "").split("\\|")) {
            if (message.isEmpty()) continue;
            phoneSays(message);
            run(500);
        }
        run(3000);
        System.out.println("Visible views:");
        print(activity.findViewById(android.R.id.content));
        System.out.println("Sent to the phone:");
        for (String[] m : ShadowWearable.sent) System.out.println("  " + String.join(" ", m));
    }
}

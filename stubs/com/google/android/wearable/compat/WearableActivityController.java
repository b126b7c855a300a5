/*
 * Stand-in for the watch's own system library (uses-library com.google.android.wearable), which a
 * Wear OS watch provides and no registry serves: only what AmbientModeSupport calls. The system's
 * ambient calls reach the app through the callback of the last controller made, as on a watch.
 */
package com.google.android.wearable.compat;

import android.app.Activity;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Lifecycle and ambient-setting calls do nothing here and isAmbient always returns false, whereas
 * on a watch the system library tracks the real ambient state.
 */
public class WearableActivityController {

    /** The controller of the activity that was attached last. */
    public static WearableActivityController last;

    public final AmbientCallback callback;

    public WearableActivityController(String tag, Activity activity, AmbientCallback callback) {
        this.callback = callback;
        last = this;
    }

    public void onCreate() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}
    public void setAmbientEnabled() {}
    public void setAmbientOffloadEnabled(boolean enabled) {}
    public void setAutoResumeEnabled(boolean enabled) {}
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {}

    public boolean isAmbient() {
        return false;
    }

    public static class AmbientCallback {
        public void onEnterAmbient(Bundle ambientDetails) {}
        public void onUpdateAmbient() {}
        public void onExitAmbient() {}
        public void onInvalidateAmbientOffload() {}
    }
}

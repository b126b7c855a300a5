/*
 * Keeps a duplicate-free list of permission names, requests only the missing ones under
 * REQUEST_CODE, and folds the results back into one answer, logging each refusal under tag.
 */
package com.cyratia.share.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * Collects the runtime permissions an activity needs, requests those not yet granted, and tells
 * from the activity's onRequestPermissionsResult whether all of them were granted.
 */
public class PermissionHandler {

    /**
     * The activity gets this code back in onRequestPermissionsResult and can tell this request
     * from others by it.
     */
    static final int REQUEST_CODE = 1;

    Activity activity;
    String tag;
    ArrayList<String> permissions = new ArrayList<>();

    public PermissionHandler(Activity activity, String tag) {
        this.activity = activity;
        this.tag = tag;
    }

    public void add(String permission) {
        if (!permissions.contains(permission))
            permissions.add(permission);
    }

    public void request_permissions() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        // When everything is already granted no request is made, so no result callback follows for
        // this call.
        if (!missing.isEmpty())
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * True when every result is granted. An empty result means the request was cancelled.
     */
    public boolean handle_results(String text, String[] permissions, int[] grant_results) {
        // A cancelled request has no results and so returns false; permissions[i] expects the
        // names array to be at least as long as grant_results.
        boolean all_granted = grant_results.length > 0;
        for (int i = 0; i < grant_results.length; i++) {
            if (grant_results[i] != PackageManager.PERMISSION_GRANTED) {
                Log.w(tag, text + permissions[i] + " not granted");
                all_granted = false;
            }
        }
        return all_granted;
    }

}

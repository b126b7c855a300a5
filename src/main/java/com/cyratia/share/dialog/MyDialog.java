/*
 * Wraps an AlertDialog.Builder whose title is a TextView kept as a field, so its text size can
 * still change after construction; the other setters forward to the builder, and show() builds and
 * shows the dialog with whatever was set before it.
 */
package com.cyratia.share.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * An alert dialog with a title in a given text size, a message, and positive and negative
 * buttons. A button calls its listener, if any, and closes the dialog.
 */
public class MyDialog {

    AlertDialog.Builder builder;
    TextView title;

    public MyDialog(Context context, String title) {
        this.title = new TextView(context);
        this.title.setText(title);
        // Padding is in pixels: 24 on the left, top and right, none below.
        this.title.setPadding(24, 24, 24, 0);
        builder = new AlertDialog.Builder(context);
        builder.setCustomTitle(this.title);
    }

    public void setTitleTextSize(int size) {
        title.setTextSize(size);
    }

    public void setMessage(String message) {
        builder.setMessage(message);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
    }

    public void show() {
        builder.show();
    }

}

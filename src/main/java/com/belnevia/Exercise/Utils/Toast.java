/*
 * Shows a short android.widget.Toast; callable from any thread (other threads post it to the main
 * looper).
 */
package com.belnevia.Exercise.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Toast {
    public static void show(final Context context, final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }
}

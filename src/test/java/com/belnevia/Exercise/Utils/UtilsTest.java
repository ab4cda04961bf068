/*
 * Checks that Toast.show, called from a worker thread, still leads to a toast with the given text.
 */
package com.belnevia.Exercise.Utils;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void toastFromBackgroundThreadShows() throws Exception {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Toast.show(context, "deleted");
            }
        };
        thread.start();
        // join makes sure the call has returned; idle then runs whatever it posted to the main
        // looper before the latest toast is read.
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("deleted", ShadowToast.getTextOfLatestToast());
    }
}

package com.belnevia.Exercise;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.belnevia.Exercise.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The README's start: the app server stand-in with the sample data, then the app as a phone starts it
 * (MyApplication from the manifest, then the launcher MainActivity), printing the texts the screen shows.
 * Not a test: surefire runs it only when asked with -Dtest=StartRunner.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    @Test
    public void start() throws Exception {
        System.out.println("app server stand-in: " + TestSupport.startServer());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView books = (GridView) activity.findViewById(R.id.gv_book);
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return books.getCount() > 0;
            }
        });
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}

package com.belnevia.Exercise.ui;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The notebook list's swipe menu: a left swipe shows the row type's items, a tap reaches the listener. */
@RunWith(RobolectricTestRunner.class)
public class SwipeMenuTest {
    private final StringBuilder clicks = new StringBuilder();

    @Test
    public void leftSwipeShowsRowMenuAndTapReachesListener() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeMenuListView list = new SwipeMenuListView(activity, null);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return 3; }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public int getViewTypeCount() { return 2; }
            public int getItemViewType(int position) { return position == 0 ? 0 : 1; }
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = new TextView(activity);
                view.setText("row " + position);
                return view;
            }
        });
        list.setMenuCreator(new SwipeMenuCreator() {
            public void create(SwipeMenu menu) {
                if (menu.getViewType() == 1) {
                    SwipeMenuItem item = new SwipeMenuItem(activity);
                    item.setTitle("删除");
                    item.setWidth(120);
                    menu.addMenuItem(item);
                }
            }
        });
        list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                clicks.append(position).append(menu.getViewType()).append(index);
                return false;
            }
        });
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        View row = list.getChildAt(2);
        float y = (row.getTop() + row.getBottom()) / 2f;
        float x = list.getWidth() - 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<View> shown = new ArrayList<>();
        list.findViewsWithText(shown, "删除", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        shown.get(0).performClick();
        assertEquals("210", clicks.toString());
        shown.clear();
        list.findViewsWithText(shown, "删除", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(0, shown.size());
    }
}

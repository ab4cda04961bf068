/*
 * Stand-in for the SwipeMenuListView library: fills a row's swipe menu for its view type.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}

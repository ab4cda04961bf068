/*
 * Keeps a screen's MediaPlayerViews so that one of them sounds at a time: play pauses the others
 * first.
 */
package com.belnevia.Exercise.Utils;

import com.belnevia.Exercise.widget.MediaPlayerView;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayerViewListManager {
    private List<MediaPlayerView> views = new ArrayList<>();

    public void addMediaPlayerView(MediaPlayerView view) {
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    public void play(MediaPlayerView view) {
        pauseOthers(view);
        view.playSound(0);
    }

    /** Plays duration ms from begin ms. */
    public void play(MediaPlayerView view, int begin, int duration) {
        pauseOthers(view);
        view.playSoundAndseekTo(begin, duration);
    }

    public void allPause() {
        pauseOthers(null);
    }

    public void release() {
        for (MediaPlayerView view : views) {
            view.release();
        }
        views.clear();
    }

    private void pauseOthers(MediaPlayerView playing) {
        for (MediaPlayerView view : views) {
            if (view != playing && view.isPlaying()) {
                view.pause();
            }
        }
    }
}

/*
 * Short hint sounds (res/raw/hint_*.wav): right and wrong answers, a won or lost exercise group.
 */
package com.belnevia.Exercise.Utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.belnevia.Exercise.R;

public class HintSound {
    public static void testRightSound(Context context) {
        play(context, R.raw.hint_right);
    }

    public static void testWrongSound(Context context) {
        play(context, R.raw.hint_wrong);
    }

    public static void gameWinSound(Context context) {
        play(context, R.raw.hint_win);
    }

    public static void gameLoseSound(Context context) {
        play(context, R.raw.hint_lose);
    }

    /**
     * MediaPlayer.create returns null when the resource cannot be prepared; that case and a thrown
     * exception both make play return without sound.
     */
    private static void play(Context context, int resId) {
        MediaPlayer player = null;
        try {
            player = MediaPlayer.create(context, resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (player == null) {
            return;
        }
        // Each call creates its own player, which releases itself when playback completes, so
        // overlapping hints can sound together and this class keeps no player.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}

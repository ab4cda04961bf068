/*
 * An image button that plays one audio file with MediaPlayer, showing the pause icon while playing
 * and the play icon once stopped, and optionally animating the pause drawable. playSound and
 * playSoundAndseekTo create or reuse the player, prepare it and start from a prepared listener.
 * They can also schedule stopRunnable to cut playback after a delay. Completion, stop and release
 * all tear the player down and null the field, so the next play builds a new one. The view stays
 * disabled while a play request is being set up.
 */
package com.belnevia.Exercise.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belnevia.Exercise.R;

/**
 * @ClassName MediaPlayerView
 */
public class MediaPlayerView extends ImageView {

    private int play_src = R.mipmap.play;
    private int pause_src = R.mipmap.pause;
    private int anim_src;
    private String mediaPath;
    private MediaPlayer mediaPlayer;
    private boolean anim = false;
    /**
     * The handler posts stopRunnable on the looper of the thread that built the view.
     */
    private Handler handler = new Handler();
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    public MediaPlayerView(Context context) {
        super(context);
        init();
    }

    public MediaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Icons and the animate flag come from XML attributes, defaulting to the play and pause
        // mipmaps and no animation.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MediaPlayerView);
        play_src = array.getResourceId(R.styleable.MediaPlayerView_playImage, R.mipmap.play);
        pause_src = array.getResourceId(R.styleable.MediaPlayerView_pauseImage, R.mipmap.pause);
        anim = array.getBoolean(R.styleable.MediaPlayerView_animate, false);
        array.recycle();
        init();
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void playSound(final int delay) {
        setEnabled(false);
        // A stopped player can be prepared again, so an existing instance is stopped and reused
        // with its data source. Only a new instance gets the completion listener and mediaPath.
        if (mediaPlayer != null)
            mediaPlayer.stop();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    MediaPlayerView.this.release();
                    MediaPlayerView.this.mediaPlayer = null;
                }
            });
            try {
                mediaPlayer.setDataSource(mediaPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Any stop still pending from an earlier timed play is dropped, so it cannot cut this one
        // short.
        handler.removeCallbacks(stopRunnable);
        try {
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    mediaPlayer.start();
                    setImageResource(pause_src);
                    if (anim)
                        MediaPlayerView.this.runFrame();
                    setEnabled(true);
                    setDelay(delay);
                }
            });
        } catch (Exception e) {
            // If preparing fails, the player is released and cleared and the view re-enabled, so a
            // later call starts from a fresh instance.
            setEnabled(true);
            mediaPlayer.release();
            mediaPlayer = null;
            e.printStackTrace();
        }
    }

    public void playSoundAndseekTo(final int msec, final int delay) {
        setEnabled(false);
        if (mediaPlayer != null)
            mediaPlayer.stop();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    MediaPlayerView.this.release();
                    MediaPlayerView.this.mediaPlayer = null;
                }
            });
            try {
                mediaPlayer.setDataSource(mediaPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        handler.removeCallbacks(stopRunnable);
        try {
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    // Playback starts only after the seek completes, so the first audio heard is
                    // at msec.
                    mediaPlayer.seekTo(msec);
                    mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer seekedPlayer) {
                            mediaPlayer.start();
                            setImageResource(pause_src);
                            if (anim)
                                MediaPlayerView.this.runFrame();
                            setEnabled(true);
                            setDelay(delay);
                        }
                    });
                }
            });
        } catch (Exception e) {
            setEnabled(true);
            mediaPlayer.release();
            mediaPlayer = null;
            e.printStackTrace();
        }
    }

    public void pause() {
        if (mediaPlayer == null)
            return;
        try {
            // Errors from pause are ignored, and the icon returns to play either way.
            mediaPlayer.pause();
        } catch (Exception e) {
        }
        setImageResource(play_src);
    }

    public void stop() {
        if (mediaPlayer == null)
            return;
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
        setImageResource(play_src);
    }

    public boolean isPlaying() {
        try {
            if (mediaPlayer != null) {
                return mediaPlayer.isPlaying();
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void release() {
        if (mediaPlayer == null)
            return;
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
        setImageResource(play_src);
    }

    private void init() {
    }

    /**
     * A positive delay stops playback 60 ms after it, so 3000 stops playback 3060 ms after the
     * player starts. Zero or less plays to the end.
     */
    private void setDelay(int delay) {
        if (delay <= 0)
            return;
        handler.postDelayed(stopRunnable, delay + 60);
    }

    private void runFrame() {
        // When animate is on, the current image, which is the pause icon just set, must be an
        // AnimationDrawable.
        AnimationDrawable drawable = (AnimationDrawable) getDrawable();
        drawable.start();
    }
}

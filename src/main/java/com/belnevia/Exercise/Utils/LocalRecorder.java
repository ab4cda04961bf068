/*
 * Process-wide singleton that records the microphone to an AMR file under files/record/<bookId>/
 * and never scores. It holds at most one MediaRecorder: startRecord releases any earlier one
 * before creating the next, and stopRecord returns at once when there is none. Both stopRecord and
 * a failing startRecord report a score of 0.0 with no word scores, passing the caller's needScore
 * flag through unchanged.
 */
package com.belnevia.Exercise.Utils;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;

/**
 * 本地录音（无网络或无需评分时），录成 files/record/<bookId>/<fileName>.amr，不评分
 */
public class LocalRecorder {
    private static LocalRecorder instance;
    private MediaRecorder mediaRecorder;

    public static LocalRecorder getInstance() {
        if (instance == null) {
            instance = new LocalRecorder();
        }
        return instance;
    }

    public void startRecord(Context context, String fileName, RecordUtil.OnScoreListener onScoreListener, String bookId,
                            boolean needScore, MediaRecorder.OnErrorListener onErrorListener) {
        // Releasing first means a second startRecord drops the earlier recording rather than
        // holding two recorders on the microphone.
        release();
        File dir = new File(context.getFilesDir(), "record/" + bookId);
        dir.mkdirs();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setOnErrorListener(onErrorListener);
        try {
            // MediaRecorder needs the source, format, encoder and output file set in this order
            // before prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(new File(dir, fileName + ".amr").getPath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the listener still receives 0.0, so the caller's flow continues as if a
            // recording had ended.
            release();
            onScoreListener.getScore(0.0F, null, needScore);
        }
    }

    public void stopRecord(RecordUtil.OnScoreListener onScoreListener, boolean needScore) {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();//录音过短时 stop 会失败
        }
        // The recorder is released even when stop threw, so the next startRecord begins with no
        // recorder held.
        release();
        onScoreListener.getScore(0.0F, null, needScore);
    }

    private void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}

// Stand-in for the speech SDK's evaluation engine: on a worker thread it records the microphone
// (16 kHz mono PCM) until stopped, writes it as a WAV file, scores the sentence word by word
// (longer words score lower) and delivers every callback through the handler aA on the main looper.
package com.iflytek.thridparty;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class az {
    private static final int RATE = 16000;
    private static final int CHUNK = RATE / 10 * 2; // 100 ms of 16-bit samples

    /** One evaluation: its listener (null once cancelled, so aA drops the callbacks) and the stop request. */
    static class a {
        volatile EvaluatorListener b;
        volatile boolean c;
    }

    private a current;

    public void start(final String text, final String audioPath, EvaluatorListener listener) {
        cancel();
        final a session = new a();
        session.b = listener;
        current = session;
        final Handler handler = new aA(session, Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                record(session, handler, text, audioPath);
            }
        }, "evaluator").start();
    }

    public void stop() {
        if (current != null) {
            current.c = true;
            current = null;
        }
    }

    public void cancel() {
        if (current != null) {
            current.b = null;
            stop();
        }
    }

    private static void record(a session, Handler handler, String text, String audioPath) {
        int size = Math.max(CHUNK, AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.startRecording();
        }
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) { // no permission, or the microphone is busy
            recorder.release();
            handler.obtainMessage(0, new SpeechError(2006, "录音启动失败")).sendToTarget();
            return;
        }
        handler.sendEmptyMessage(2);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] chunk = new byte[CHUNK];
        long begin = System.nanoTime();
        for (int n = 1; !session.c; n++) {
            int read = recorder.read(chunk, 0, CHUNK);
            if (read > 0) {
                pcm.write(chunk, 0, read);
                handler.obtainMessage(1, volume(chunk, read), 0, Arrays.copyOf(chunk, read)).sendToTarget();
            }
            // a device's read blocks until the chunk is recorded; keep that pace where it does not
            long wait = n * 100L - (System.nanoTime() - begin) / 1000000L;
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        recorder.stop();
        recorder.release();
        if (session.b == null) {
            return;
        }
        handler.sendEmptyMessage(3);
        try {
            writeWav(new File(audioPath), pcm.toByteArray());
            handler.obtainMessage(4, 1, 0, new EvaluatorResult(score(text))).sendToTarget();
        } catch (IOException e) {
            handler.obtainMessage(0, new SpeechError(20010, "音频保存失败：" + e.getMessage())).sendToTarget();
        }
    }

    /** 0..30 from the chunk's RMS amplitude. */
    private static int volume(byte[] chunk, int length) {
        double sum = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = (short) ((chunk[i] & 0xff) | (chunk[i + 1] << 8));
            sum += sample * sample;
        }
        return (int) Math.min(30, Math.sqrt(sum / Math.max(1, length / 2)) / 100);
    }

    /** Each word scores by its letters (the longer, the lower); the total is their mean. */
    static String score(String text) {
        try {
            JSONArray words = new JSONArray();
            float total = 0;
            for (String word : text.trim().split("\\s+")) {
                int letters = word.replaceAll("[^A-Za-z]", "").length();
                int score = Math.max(10, 105 - 7 * letters);
                words.put(new JSONObject().put("content", word).put("score", score));
                total += score;
            }
            return new JSONObject().put("total_score", total / words.length()).put("words", words).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeWav(File file, byte[] pcm) throws IOException {
        file.getParentFile().mkdirs();
        byte[] header = new byte[44];
        System.arraycopy("RIFF".getBytes("US-ASCII"), 0, header, 0, 4);
        putInt(header, 4, 36 + pcm.length);
        System.arraycopy("WAVEfmt ".getBytes("US-ASCII"), 0, header, 8, 8);
        putInt(header, 16, 16);          // fmt chunk size
        putInt(header, 20, 1 | 1 << 16); // PCM, mono
        putInt(header, 24, RATE);
        putInt(header, 28, RATE * 2);    // byte rate
        putInt(header, 32, 2 | 16 << 16); // block align, bits per sample
        System.arraycopy("data".getBytes("US-ASCII"), 0, header, 36, 4);
        putInt(header, 40, pcm.length);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(header);
            out.write(pcm);
        } finally {
            out.close();
        }
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }
}

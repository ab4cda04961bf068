/*
 * Records a spoken sentence and shows the recording state through this view's drawable.
 * startRecord picks a path: recordRemote, which uses a lazily created RecordUtil to score against
 * the cleaned sentence and swaps images by volume, or recordLocal, which hands off to the
 * LocalRecorder singleton. A remote error falls back to recordLocal, so a recording still happens.
 * stopRecord stops both recorders whichever path ran. Callers can query the isRecording flag and
 * the last remote sentence.
 */
package com.belnevia.Exercise.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.LocalRecorder;
import com.belnevia.Exercise.Utils.NetworkUtils;
import com.belnevia.Exercise.Utils.RecordUtil;
import com.belnevia.Exercise.Utils.Toast;
import com.iflytek.cloud.SpeechError;

public class RecordImageView extends ImageView {
    /**
     * Set true when a recording starts and false on stop or on an error from either recorder; read
     * through isRecording().
     */
    private boolean isRecording;
    /**
     * Created on the first remote recording and reused for every later one.
     */
    private RecordUtil recordUtil;
    private MediaRecorder mediaRecorder;
    /**
     * Cleaned sentence of the last remote recording; the local path never updates it.
     */
    private String sentence;

    public RecordImageView(Context context) {
        super(context);
    }

    public RecordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null or empty sentence always records locally, since there is nothing to score against.
     * Without a network it also records locally, warning first only when a score was requested.
     */
    public void startRecord(final Context context, String originalSentence, final String fileName, final RecordUtil.OnScoreListener onScroeListener, final String bookId, final boolean needScore) {
        if (originalSentence == null || originalSentence.isEmpty()) {
            recordLocal(context, originalSentence, fileName, onScroeListener, bookId, needScore);
        } else {
            if (NetworkUtils.isNetworkAvailable(context)) {
                // Non-greedy removal of parenthesised and slash-delimited segments, e.g. "Good
                // morning (formal) /gud/" becomes "Good morning  " after both replacements and
                // "Good morning" after trim.
                originalSentence = originalSentence.replaceAll("\\(.*?\\)", "").replaceAll("/.*?/", "").trim();
                recordRemote(context, originalSentence, fileName, onScroeListener, bookId, needScore);
            } else {
                if (needScore)
                    Toast.show(context, "语音评分需要连接网络！");
                recordLocal(context, originalSentence, fileName, onScroeListener, bookId, needScore);
            }
        }
        isRecording = true;
    }

    private void recordLocal(Context context, final String originalSentence, final String fileName, final RecordUtil.OnScoreListener onScroeListener, String bookId, final boolean needScore) {
        // If the MediaRecorder reports an error, this listener stops and releases it, clears the
        // flag and still calls getScore with 0 and null data.
        LocalRecorder.getInstance().startRecord(context, fileName, onScroeListener, bookId, needScore, new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                mr.stop();
                mr.release();
                mediaRecorder = null;
                isRecording = false;
                onScroeListener.getScore(0.0F, null, needScore);
            }
        });
        isRecording = true;
        setImageResource(R.drawable.record_a);
    }

    private void recordRemote(final Context context, final String originalSentence, final String fileName, final RecordUtil.OnScoreListener onScroeListener, final String bookId, final boolean needScore) {
        sentence = originalSentence;
        if (recordUtil == null) {
            recordUtil = new RecordUtil(context);
        }
        // The score listener is set on every call, so a reused RecordUtil reports to the latest
        // caller and scoring mode.
        if (recordUtil != null)
            recordUtil.setOnScoreListener(onScroeListener, needScore);
        recordUtil.startRecord(originalSentence, fileName, new RecordUtil.OnRecordStatusListener() {
            @Override
            public void onVolumeChange(int volume) {
                // Integer division buckets the volume in steps of five: 0–4 shows record_a, 5–9
                // record_1, and so on up to 25–29 record_5, with 30 or more giving record_n; e.g.
                // volume 12 gives 2 and record_2.
                switch (volume / 5) {
                    case 0:
                        setImageResource(R.drawable.record_a);
                        break;
                    case 1:
                        setImageResource(R.drawable.record_1);
                        break;
                    case 2:
                        setImageResource(R.drawable.record_2);
                        break;
                    case 3:
                        setImageResource(R.drawable.record_3);
                        break;
                    case 4:
                        setImageResource(R.drawable.record_4);
                        break;
                    case 5:
                        setImageResource(R.drawable.record_5);
                        break;
                    default:
                        setImageResource(R.drawable.record_n);
                        break;

                }
            }

            @Override
            public void onVolumeFinish() {
                Log.i("123", "onVolumeFinish");
                setImageResource(R.drawable.record_n);
            }

            @Override
            public void onError(SpeechError error) {
                Log.d("123", "onError:" + error.getErrorDescription());
                setImageResource(R.drawable.record_n);
                Log.d("123", "originalSentence:" + originalSentence + ";");
                // The SDK's own description is always shown; the switch then adds a second toast
                // for a few specific codes, and other codes get only the first.
                Toast.show(context, error.getErrorDescription());
                switch (error.getErrorCode()) {
                    case 10109:
                        Toast.show(context, "这句太长了，无法进行语音识别！");
                        break;
                    case 20001:
                        Toast.show(context, "语音评分需要连接网络！");
                        break;
                    case 20002:
                        Toast.show(context, "网络连接超时！");
                        break;
                    case 20003:
                        Toast.show(context, "网络发生异常！");
                        break;
                    case 2006:
                        Toast.show(context, "请检查手机是否开放录音权限或检查麦克风是否占用！");
                        break;
                }
                // The remote session is cancelled before falling back to a local recording with
                // the same file name and listener, so a remote failure still yields a recording.
                recordUtil.cancelRecord();
                isRecording = false;
                recordLocal(context, originalSentence, fileName, onScroeListener, bookId, needScore);
            }
        }, bookId);
    }

    public void stopRecord(Context context, RecordUtil.OnScoreListener onScroeListener, boolean needScore) {
        // Both recorders are stopped because the caller is not told which path startRecord took;
        // recordUtil is null only if no remote recording has ever started.
        setImageResource(R.drawable.record_n);
        if (recordUtil != null)
            recordUtil.stopRecord(onScroeListener);
        LocalRecorder.getInstance().stopRecord(onScroeListener, needScore);
        isRecording = false;
    }

    public boolean isRecording() {
        return this.isRecording;
    }

    public String getSentence() {
        return this.sentence;
    }
}

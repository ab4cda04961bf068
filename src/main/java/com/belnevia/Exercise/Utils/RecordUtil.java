/*
 * Wraps one SpeechEvaluator that records a spoken sentence to a WAV file under
 * files/record/<bookId>/ while scoring it. Callers set a score listener, call startRecord, and
 * then call stopRecord, which ends input and lets the final result arrive, or cancelRecord. Volume
 * changes, end of speech and errors go to the status listener given to that startRecord call. Only
 * the last result is parsed into a total score and a JSON array of per-word AttributeWord scores,
 * and these reach the score listener with the stored needScore flag. isRecording stays true from
 * startRecord until the last result, an error or a cancel.
 */
package com.belnevia.Exercise.Utils;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belnevia.Exercise.common.AttributeWord;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 语音评测录音：录成 files/record/<bookId>/<fileName>.wav，同时对句子评分
 */
public class RecordUtil {
    private Context context;
    private SpeechEvaluator speechEvaluator;
    private OnScoreListener onScoreListener;
    private boolean needScore;
    private boolean isRecording;

    public RecordUtil(Context context) {
        this.context = context;
        speechEvaluator = new SpeechEvaluator();
    }

    public void setOnScoreListener(OnScoreListener onScoreListener, boolean needScore) {
        this.onScoreListener = onScoreListener;
        this.needScore = needScore;
    }

    public void startRecord(String sentence, String fileName, final OnRecordStatusListener onRecordStatusListener, String bookId) {
        File dir = new File(context.getFilesDir(), "record/" + bookId);
        dir.mkdirs();
        // The flag is set before evaluation starts, so a stopRecord that arrives before any
        // callback still reaches stopEvaluating.
        isRecording = true;
        speechEvaluator.startEvaluating(sentence, new File(dir, fileName + ".wav").getPath(), new EvaluatorListener() {
            @Override
            public void onVolumeChanged(int volume, byte[] data) {
                onRecordStatusListener.onVolumeChange(volume);
            }

            @Override
            public void onBeginOfSpeech() {
            }

            @Override
            public void onEndOfSpeech() {
                onRecordStatusListener.onVolumeFinish();
            }

            @Override
            public void onResult(EvaluatorResult result, boolean isLast) {
                // Only the result flagged as last is parsed; earlier results are dropped.
                if (isLast) {
                    isRecording = false;
                    onResultString(result.getResultString());
                }
            }

            @Override
            public void onError(SpeechError error) {
                isRecording = false;
                onRecordStatusListener.onError(error);
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }
        });
    }

    /**
     * 总分及每个单词的得分（AttributeWord 的 json 数组）交给评分监听
     */
    private void onResultString(String resultString) {
        JSONObject result = JSON.parseObject(resultString);
        JSONArray words = result.getJSONArray("words");
        List<AttributeWord> attributeWords = new ArrayList<>();
        // Expects the parsed result to hold a words array whose objects carry content and score.
        for (int i = 0; i < words.size(); i++) {
            AttributeWord attributeWord = new AttributeWord();
            attributeWord.setWord(words.getJSONObject(i).getString("content"));
            // getFloatValue yields 0 for a missing score, so a word without one is stored as 0.0.
            attributeWord.setScore(words.getJSONObject(i).getFloatValue("score"));
            attributeWords.add(attributeWord);
        }
        // With no score listener set, the scores are parsed and then dropped.
        if (onScoreListener != null) {
            // For example, total_score 85.5 with the words hello (90) and world (81) calls
            // getScore(85.5, the JSON array of those two words and scores, needScore).
            onScoreListener.getScore(result.getFloatValue("total_score"), JSON.toJSONString(attributeWords), needScore);
        }
    }

    /**
     * 结束录音，评分结果交给 onScoreListener
     */
    public void stopRecord(OnScoreListener onScoreListener) {
        // This only acts while recording; after a result, an error or a cancel, the call changes
        // nothing, including the listener.
        if (isRecording) {
            // The listener passed here replaces the one from setOnScoreListener, while needScore
            // keeps the value set last.
            this.onScoreListener = onScoreListener;
            speechEvaluator.stopEvaluating();
        }
    }

    public void cancelRecord() {
        // Cancelling clears the flag at once, so a later stopRecord does nothing.
        isRecording = false;
        speechEvaluator.cancel();
    }

    public interface OnScoreListener {
        /**
         * RecordUtil and LocalRecorder both pass their needScore flag as the third argument.
         */
        void getScore(float score, String attributeTextJson, boolean isQualified);
    }

    public interface OnRecordStatusListener {
        void onVolumeChange(int volume);

        void onVolumeFinish();

        void onError(SpeechError error);
    }
}

/*
 * Hosts a fill-in-the-blank exercise in a WebView that loads a bundled HTML page and talks to it
 * through a JavaScript bridge. setExercise registers JsInterface under the name jsInterface and
 * reloads the page. After that, the page can pull the question and answer and push back submit and
 * result events. getResult and setNext drive the page by calling its get_result and set_next
 * functions. The two callback fields hold the host's listeners and are read at the moment the page
 * calls in.
 */
package com.belnevia.Exercise.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.belnevia.Exercise.model.Exercise;

/**
 * 选词填空组合题目
 */
public class ComboBlankView extends WebView {
    private Exercise exercise;
    private OnResultCallBack onResultCallBack;
    private OnSubmitCallBack submitCallBack;

    public ComboBlankView(Context context) {
        super(context);
        init();
    }

    public ComboBlankView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ComboBlankView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // WebView加载web资源
        setBackgroundColor(Color.TRANSPARENT);
        loadUrl("file:///android_asset/listenAndWrite.html");
        WebSettings settings = getSettings();
        // 启用javascript
        settings.setJavaScriptEnabled(true);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Page console output is forwarded to logcat with level, source and line, so script errors
        // show up there.
        setWebChromeClient(new WebChromeClient() {
            //重写javascript日志回调
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.i("console", message + "(" + sourceID + ":" + lineNumber + ")");
                super.onConsoleMessage(message, lineNumber, sourceID);
            }

            // 重写javascript日志回调
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i("console", "[" + consoleMessage.messageLevel() + "] " + consoleMessage.message() + "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
        addJavascriptInterface(new JsInterface(exercise), "jsInterface");
        // The reload is needed because an interface added with addJavascriptInterface becomes
        // visible to scripts only after the next page load.
        reload();
    }

    public void getResult() {
        loadUrl("javascript:get_result()");
    }

    public void setNext() {
        loadUrl("javascript:set_next()");
    }

    public interface OnResultCallBack {
        void onResult(boolean isCorrect, int score);
    }

    public interface OnSubmitCallBack {
        void submit();
    }

    public void setOnResultCallBack(OnResultCallBack onResultCallBack) {
        this.onResultCallBack = onResultCallBack;
    }

    public void setSubmitCallBack(OnSubmitCallBack submitCallBack) {
        this.submitCallBack = submitCallBack;
    }

    class JsInterface {
        private Exercise exercise;

        public JsInterface(Exercise exercise) {
            this.exercise = exercise;
        }

        @JavascriptInterface
        public String getTopic() {
            // With no question text, one "_ " blank is produced per answer segment, so answer
            // "a|b|c" yields "_ _ _ ". Otherwise newlines become <br> so the HTML keeps line
            // breaks.
            if (exercise.getQuestion().isEmpty()) {
                int length = exercise.getAnswer().split("\\|").length;
                StringBuilder topic = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    topic.append("_ ");
                }
                return topic.toString();

            }
            return exercise.getQuestion().replaceAll("\n", "<br>");
        }

        @JavascriptInterface
        public String getCorrectAnswer() {
            String[] answers = exercise.getAnswer().split("\\|");
            StringBuilder answer = new StringBuilder();
            for (int i = 0, length = answers.length; i < length; i++) {
                // 去除首尾空格
                answer.append(answers[i].trim() + "|");
            }
            // Each segment is trimmed and rejoined with '|', then the last separator is cut, so "
            // cat | dog " becomes "cat|dog".
            return answer.substring(0, answer.length() - 1);
        }

        @JavascriptInterface
        public void submit() {
            if (submitCallBack != null) {
                submitCallBack.submit();
            }
        }

        /**
         * Script calls these bridge methods on a WebView background thread rather than the main
         * thread, so listeners receive results off the UI thread.
         */
        @JavascriptInterface
        public void onResult(boolean isCorrect, int score) {
            if (onResultCallBack != null) {
                onResultCallBack.onResult(isCorrect, score);
            }
        }
    }
}

// Stand-in for the speech SDK's evaluator: records the speaker into a WAV file while it scores
// the sentence; the work is done by com.iflytek.thridparty.az, the callbacks come on the main looper.
package com.iflytek.cloud;

import com.iflytek.thridparty.az;

public class SpeechEvaluator {
    private final az engine = new az();

    /** Starts recording into audioPath; stopEvaluating() ends it and brings the result. */
    public void startEvaluating(String text, String audioPath, EvaluatorListener listener) {
        engine.start(text, audioPath, listener);
    }

    public void stopEvaluating() {
        engine.stop();
    }

    /** Ends the recording with no result and no further callbacks. */
    public void cancel() {
        engine.cancel();
    }
}
